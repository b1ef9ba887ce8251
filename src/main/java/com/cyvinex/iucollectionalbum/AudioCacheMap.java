/*
 * Tracks per-URI download state (status, cached flag, progress and local file path) in a
 * concurrent map. Setters create entries on demand, while getters fall back to CacheItem.empty()
 * without adding anything. makePath hands out file names in the music folder that clash with
 * neither disk nor entries, and mergeFrom folds in another map, deleting duplicate downloads
 * through DeleteFileTask. read and write store the whole map as one JSON object keyed by URI.
 */
package com.cyvinex.iucollectionalbum;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The cache entries by source URI. Saved to and read from an app private file as JSON. */
public class AudioCacheMap
{
    /**
     * Receives the merged URI, the path of the deleted file and whether the delete succeeded.
     */
    public interface DeleteListener
    {
        void onFileDeleted(String fromUri, String toPath, boolean ok);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** The folder under external storage that holds the downloaded tracks. */
    private static final String AUDIO_FOLDER =
        "Android/data/com.cyvinex.iucollectionalbum/files/" + Environment.DIRECTORY_MUSIC;

    /** Told of every status change. */
    public AudioCacheProvider.StatusListener statusListener;
    /** Told of the outcome of each file deleted by mergeFrom. */
    public DeleteListener deleteListener;

    /** Written by the service and read by the saver on its own thread. */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    private CacheItem getOrAdd(String key)
    {
        // Only setters come through here, so setting any value for an unknown key creates its
        // entry, while reading one does not.
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return(item);
    }

    public void setStatus(String key, CacheItem.Status status)
    {
        CacheItem item = getOrAdd(key);
        // The listener hears only real changes. Setting the status an entry already has, including
        // a new entry's starting status, notifies nobody.
        if (item.status != status)
        {
            item.status = status;
            if (statusListener != null) statusListener.onStatusChanged(key, status);
        }
    }

    public CacheItem.Status getStatus(String key)
    {
        // An unknown key yields the empty item's status and adds no entry; the same holds for
        // isCached and getPath.
        return(getItem(key).status);
    }

    public void setCached(String key, boolean cached)
    {
        getOrAdd(key).cached = cached;
    }

    public boolean isCached(String key)
    {
        return(getItem(key).cached);
    }

    public void setProgress(String key, int progress)
    {
        getOrAdd(key).progress = progress;
    }

    public void setPath(String key, String path)
    {
        getOrAdd(key).path = path;
    }

    public String getPath(String key)
    {
        return(getItem(key).path);
    }

    public boolean contains(String key)
    {
        // True only for stored entries, not for keys that getItem answers with the empty item.
        return(items.containsKey(key));
    }

    /** The entry for key, or an empty one when there is none. */
    public CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return(item != null ? item : CacheItem.empty());
    }

    public String getDirectory()
    {
        return(new File(Environment.getExternalStorageDirectory(), AUDIO_FOLDER).getAbsolutePath());
    }

    /** A path in getDirectory() named from the URI's last segment, for example "song.mp3", or
     *  "song-1.mp3" when a file or another entry already has that path. */
    public String makePath(String fromUri)
    {
        String name = Uri.parse(fromUri).getLastPathSegment();
        // A URI with no last segment gets the name "audio", then "audio-1" and so on.
        if (name == null || name.length() == 0) name = "audio";
        String base = name;
        String extension = "";
        int dotIndex = name.lastIndexOf('.');
        // dotIndex > 0 keeps a leading dot in the base: ".mp3" has no extension, and its next
        // candidate is ".mp3-1".
        if (dotIndex > 0)
        {
            base = name.substring(0, dotIndex);
            extension = name.substring(dotIndex);
        }
        File file = new File(getDirectory(), name);
        // Each try rebuilds the name from base and extension, so the sequence is song.mp3,
        // song-1.mp3, song-2.mp3. A path an entry already holds is skipped even before its file
        // exists.
        for (int i = 1; file.exists() || hasPath(file.getPath()); i++)
            file = new File(getDirectory(), base + "-" + i + extension);
        return(file.getPath());
    }

    private boolean hasPath(String path)
    {
        // Scans every entry; equals is called on the candidate, so entries with a null path never
        // match.
        for (CacheItem item : items.values())
            if (path.equals(item.path)) return(true);
        return(false);
    }

    /** Add the other map's entries that this one lacks. Where both hold a URI at different paths,
     *  this one's is kept and the other's file is deleted. */
    public void mergeFrom(AudioCacheMap other)
    {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
        {
            final String uri = entry.getKey();
            CacheItem otherItem = entry.getValue();
            CacheItem item = items.get(uri);
            // New URIs get a copy of the other entry's fields in a fresh CacheItem, so later
            // changes in either map stay out of the other. The status listener is not told of
            // these additions.
            if (item == null)
            {
                item = new CacheItem();
                item.status = otherItem.status;
                item.cached = otherItem.cached;
                item.progress = otherItem.progress;
                item.path = otherItem.path;
                items.put(uri, item);
            }
            else if (item.path.length() > 0 && otherItem.path.length() > 0 &&
                     !item.path.equals(otherItem.path) && new File(otherItem.path).exists())
            {
                // uri and path are final locals so that the anonymous listener can still use them
                // when the deletion finishes.
                final String path = otherItem.path;
                new DeleteFileTask(new DeleteFileTask.Listener()
                {
                    @Override
                    public final void onDeleted(boolean ok)
                    {
                        if (deleteListener != null) deleteListener.onFileDeleted(uri, path, ok);
                    }
                }).execute(path);
            }
        }
    }

    /** Read a map from the app private file; FileNotFoundException when there is none. */
    public static AudioCacheMap read(Context context, String fileName) throws IOException
    {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // openFileInput throws FileNotFoundException when the file is missing, which
        // AudioCacheLoader turns into its FILE_NOT_FOUND broadcast.
        try (InputStream in = context.openFileInput(fileName))
        {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) text.write(buffer, 0, count);
        }
        // The map read here has no delete or status listener.
        AudioCacheMap map = new AudioCacheMap(null);
        try
        {
            // Decoded only after all bytes are read, so a multi-byte UTF-8 character split across
            // two reads still decodes. An empty file fails here as invalid JSON.
            JSONObject json = new JSONObject(text.toString("UTF-8"));
            Iterator<String> keys = json.keys();
            while (keys.hasNext())
            {
                String uri = keys.next();
                JSONObject entry = json.getJSONObject(uri);
                CacheItem item = new CacheItem();
                // valueOf throws IllegalArgumentException for an unknown status name, which the
                // catch below turns into IOException like any JSON error.
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.cached = entry.getBoolean("cached");
                item.progress = entry.getInt("progress");
                item.path = entry.getString("path");
                map.items.put(uri, item);
            }
        }
        catch (JSONException | IllegalArgumentException e)
        {
            throw new IOException(e);
        }
        return(map);
    }

    /** Write the map to the app private file. */
    public void write(Context context, String fileName) throws IOException
    {
        // The whole JSON object is built before the file is opened, so a JSONException leaves the
        // existing file untouched. Opening with MODE_PRIVATE replaces its contents.
        JSONObject json = new JSONObject();
        try
        {
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                JSONObject value = new JSONObject();
                value.put("status", item.status.name());
                value.put("cached", item.cached);
                value.put("progress", item.progress);
                value.put("path", item.path);
                json.put(entry.getKey(), value);
            }
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE))
        {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
