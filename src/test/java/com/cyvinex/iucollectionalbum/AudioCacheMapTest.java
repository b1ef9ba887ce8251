/*
 * Tests how AudioCacheMap chooses local file paths and how it merges another map's entries. Each
 * map keeps a path, a cached flag and a status per URI, and a merge is where two maps can claim
 * different files for one URI. The listener given to the constructor is called with (fromUri,
 * toPath, ok) when the map deletes a file. That call arrives through the main looper after work on
 * another thread, so the test polls for it.
 */
package com.cyvinex.iucollectionalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest
{
    /**
     * Creates an empty file in the map's directory, making its parents first; createNewFile
     * returns false if the name was already taken, which fails the test.
     */
    private static File touch(AudioCacheMap map, String name) throws Exception
    {
        File file = new File(map.getDirectory(), name);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return(file);
    }

    @Test
    public void makePathAvoidsExistingFiles() throws Exception
    {
        AudioCacheMap map = new AudioCacheMap(null);
        String dir = map.getDirectory();
        // The name is the URL's last path segment with the query dropped, so ".../x/song.mp3?a=1"
        // gives song.mp3.
        assertEquals(new File(dir, "song.mp3").getPath(), map.makePath("http://h/x/song.mp3?a=1"));
        touch(map, "song.mp3");
        touch(map, "song-1.mp3");
        // With song.mp3 and song-1.mp3 taken, the next free name is song-2.mp3, because a counter
        // is inserted before the extension.
        assertEquals(new File(dir, "song-2.mp3").getPath(), map.makePath("http://h/y/song.mp3"));
    }

    @Test
    public void mergeFromAddsMissingEntriesAndDeletesTheOthersFileOfAClash() throws Exception
    {
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap((fromUri, toPath, ok) -> deleted.add(fromUri + " " + toPath + " " + ok));
        AudioCacheMap other = new AudioCacheMap(null);
        File mine = touch(map, "mine.mp3");
        File theirs = touch(map, "theirs.mp3");
        File shared = touch(map, "shared.mp3");
        // "clash" points at different files in the two maps, "same" at one file in both, and "new"
        // exists only in the other map.
        map.setPath("clash", mine.getPath());
        other.setPath("clash", theirs.getPath());
        map.setPath("same", shared.getPath());
        other.setPath("same", shared.getPath());
        other.setCached("new", true);
        other.setStatus("new", CacheItem.Status.DOWNLOADED);

        map.mergeFrom(other);
        assertTrue(map.isCached("new"));
        assertEquals(CacheItem.Status.DOWNLOADED, map.getStatus("new"));
        // On a clash the receiving map keeps its own path, and the other map's file is the one
        // deleted.
        assertEquals(mine.getPath(), map.getPath("clash"));
        // Polls up to 1000 times at 10 ms, idling the main looper each round, so that the listener
        // call posted there can arrive.
        for (int i = 0; i < 1000 && deleted.isEmpty(); i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("clash " + theirs.getPath() + " true"), deleted);
        assertFalse(theirs.exists());
        // The shared file survives because both maps named the same path.
        assertTrue(mine.exists() && shared.exists());
    }
}
