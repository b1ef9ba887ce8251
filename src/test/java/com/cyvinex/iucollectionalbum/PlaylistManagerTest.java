/*
 * Each request is an intent whose action is "com.cyvinex.iucollectionalbum." + manager +
 * ".PlaylistManager.action." + name, with extras named under EXTRA. The test calls onHandleIntent
 * directly on the test thread, as the worker would, then idles the main looper so the local
 * broadcasts arrive. Each broadcast is recorded as its last action segment, plus ":" and the
 * STATUS extra when present. HookedManager runs a hook at every file open and string array read,
 * which lets a cancel or a status query land in the middle of a request. The current playlist and
 * AudioService.playlist are static and are cleared before each test.
 */
package com.cyvinex.iucollectionalbum;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The six playlist managers run their requests through Playlist's loader and expander. The rules
 * are tested through Audio471013_PlaylistManager, and each other manager gets one round trip.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of every extra name the managers read and send.
     */
    private static final String EXTRA = "com.cyvinex.iucollectionalbum.PlaylistManager.extra.";
    private static final String[] MANAGERS =
            {"Audio471013", "Audio472452", "Audio472455", "Audio472457", "Audio472459", "Audio472461"};

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    private final List<Intent> receivedIntents = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            String action = intent.getAction();
            // Gives for example "ERROR:CANCELLED_LOADING", or "PLAYLIST_SAVED" when there is no
            // status extra.
            received.add(action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : ":" + status));
            receivedIntents.add(intent);
        }
    };

    /** Runs the manager's work or a cancel when a file is opened or a track array is read. */
    public static class HookedManager extends Audio471013_PlaylistManager {
        /**
         * Static, so a test can set it after the service is built and change it between steps; it
         * must be set before any hooked call runs.
         */
        static Runnable hook;

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            hook.run();
            return super.openFileInput(name);
        }

        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            hook.run();
            return super.openFileOutput(name, mode);
        }

        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            // A new Resources over the same assets, metrics and configuration, whose only
            // difference is that the hook runs before each string array read.
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    hook.run();
                    return super.getStringArray(id);
                }
            };
        }
    }

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String manager : MANAGERS) {
            for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction("com.cyvinex.iucollectionalbum." + manager + ".PlaylistManager.broadcast." + broadcast);
            }
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // Both slots are static and would otherwise carry a playlist from one test into the next.
        Audio471013_PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    private static Intent request(String manager, String action, String fileName) {
        Intent intent = new Intent("com.cyvinex.iucollectionalbum." + manager + ".PlaylistManager.action." + action);
        if (fileName != null) {
            // No FILENAME extra is sent when fileName is null, as for CANCEL.
            intent.putExtra(EXTRA + "FILENAME", fileName);
        }
        return intent;
    }

    private static Intent expandAndSave(String manager, String fileName) {
        // An EXPAND request carrying the four track arrays as resource ids plus
        // SAVE_AFTER_EXPANDING, so one request yields PLAYLIST_EXPANDED and then PLAYLIST_SAVED.
        return request(manager, "EXPAND", fileName)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Handles the request as the service's worker thread does and returns the broadcasts sent. */
    private List<String> handle(Consumer<Intent> service, Intent intent) {
        // Cleared first, so the returned list holds only this request's broadcasts.
        received.clear();
        receivedIntents.clear();
        service.accept(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(received);
    }

    private static Playlist album() {
        // Every album field and both tracks are set, so a save followed by a load has to keep all
        // of them.
        Playlist album = new Playlist("album-1", "First Album");
        album.description = "Debut";
        album.genre = "Pop";
        album.artist = "The Singer";
        album.artwork = "cover.png";
        for (String title : new String[] {"Intro", "Outro"}) {
            AudioItem item = new AudioItem();
            item.title = title;
            item.description = title + " track";
            item.fileName = title.toLowerCase() + ".ogg";
            item.trackType = "audio/ogg";
            album.tracks.add(item);
        }
        return album;
    }

    private static List<String> tracks(Playlist playlist) {
        List<String> tracks = new ArrayList<>();
        for (AudioItem item : playlist.tracks) {
            tracks.add(item.title + "|" + item.description + "|" + item.fileName + "|" + item.trackType);
        }
        return tracks;
    }

    private static void assertAlbumDetails(Playlist playlist) {
        assertEquals(asList("album-1", "First Album", "Debut", "Pop", "The Singer", "cover.png"), asList(playlist.id,
                playlist.name, playlist.description, playlist.genre, playlist.artist, playlist.artwork));
    }

    /** The tracks an expansion makes from the four string arrays, in order. */
    private List<String> expandedTracks() {
        Resources res = context.getResources();
        String[] files = res.getStringArray(R.array.track_files);
        List<String> tracks = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            // Track i is built from element i of each of the four arrays, so the other arrays must
            // be at least as long as track_files.
            tracks.add(res.getStringArray(R.array.track_titles)[i] + "|" + res.getStringArray(R.array.track_descriptions)[i]
                    + "|" + files[i] + "|" + res.getStringArray(R.array.track_types)[i]);
        }
        return tracks;
    }

    private Audio471013_PlaylistManager manager() {
        return Robolectric.buildService(Audio471013_PlaylistManager.class).create().get();
    }

    @Test
    public void savesAndLoadsThePlaylistWithItsTracks() {
        Audio471013_PlaylistManager manager = manager();
        Audio471013_PlaylistManager.setCurrentPlaylist(album());
        // SAVE writes the current playlist to the file "album" and sends only PLAYLIST_SAVED.
        assertEquals(asList("PLAYLIST_SAVED"), handle(manager::onHandleIntent, request("Audio471013", "SAVE", "album")));

        Audio471013_PlaylistManager.setCurrentPlaylist(null);
        // The load sends PLAYLIST_LOADED with the playlist's id as PLAYLIST_ID, makes the playlist
        // current, sets the status to FRESH and hands the same object to AudioService.playlist.
        assertEquals(asList("PLAYLIST_LOADED"), handle(manager::onHandleIntent, request("Audio471013", "LOAD", "album")));
        assertEquals("album-1", receivedIntents.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audio471013_PlaylistManager.getCurrentPlaylist();
        assertAlbumDetails(loaded);
        assertEquals(tracks(album()), tracks(loaded));
        assertEquals(PlaylistStatus.FRESH, Audio471013_PlaylistManager.getStatus(manager));
        assertSame(loaded, AudioService.playlist);
    }

    @Test
    public void expandsSavesAndReloadsTheExpandedPlaylist() throws Exception {
        // Writes the saved form directly, without any manager.
        new Playlist.PlaylistLoader(album()).write(context, "album");
        Audio471013_PlaylistManager manager = manager();
        handle(manager::onHandleIntent, request("Audio471013", "LOAD", "album"));

        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                handle(manager::onHandleIntent, expandAndSave("Audio471013", "expanded")));
        Playlist expanded = Audio471013_PlaylistManager.getCurrentPlaylist();
        assertAlbumDetails(expanded);
        assertEquals(expandedTracks(), tracks(expanded));
        // After the expansion AudioService.playlist is null, although the earlier load had set it.
        assertNull(AudioService.playlist);

        Audio471013_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(asList("PLAYLIST_LOADED"), handle(manager::onHandleIntent, request("Audio471013", "LOAD", "expanded")));
        assertEquals(expandedTracks(), tracks(Audio471013_PlaylistManager.getCurrentPlaylist()));
    }

    private void writeGarbled() throws Exception {
        try (OutputStream out = context.openFileOutput("garbled", Context.MODE_PRIVATE)) {
            out.write("{\"id\": \"album-1\", \"tracks\": [".getBytes("UTF-8"));
        }
    }

    @Test
    public void reportsLoadsThatGiveNoPlaylist() throws Exception {
        Audio471013_PlaylistManager manager = manager();
        // A missing file gives PLAYLIST_NOT_LOADED with status NOT_FOUND rather than an ERROR
        // broadcast.
        assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND"),
                handle(manager::onHandleIntent, request("Audio471013", "LOAD", "missing")));

        new Playlist.PlaylistLoader(album()).write(context, "old");
        // Sleeping 20 ms makes the file older than the 10 ms MAX_AGE_MILLISECS below, so the load
        // reports STALE.
        Thread.sleep(20);
        assertEquals(asList("PLAYLIST_NOT_LOADED:STALE"), handle(manager::onHandleIntent,
                request("Audio471013", "LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));

        writeGarbled();
        // A truncated JSON file is a read failure: status ERROR_LOADING, still sent as
        // PLAYLIST_NOT_LOADED.
        assertEquals(asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), handle(manager::onHandleIntent,
                request("Audio471013", "LOAD", "garbled")));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio471013_PlaylistManager.getStatus(manager));

        // An empty file name is treated as a bad request and sent as ERROR rather than
        // PLAYLIST_NOT_LOADED, again with status ERROR_LOADING.
        assertEquals(asList("ERROR:ERROR_LOADING"), handle(manager::onHandleIntent, request("Audio471013", "LOAD", "")));
        // None of the failed loads sets a current playlist or AudioService.playlist.
        assertNull(Audio471013_PlaylistManager.getCurrentPlaylist());
        assertNull(AudioService.playlist);
    }

    @Test
    public void expandAndSaveNeedACurrentPlaylist() {
        Audio471013_PlaylistManager manager = manager();
        // With no current playlist, expanding and saving both fail with ERROR and the matching
        // status.
        assertEquals(asList("ERROR:ERROR_EXPANDING"), handle(manager::onHandleIntent, expandAndSave("Audio471013", "x")));
        assertEquals(asList("ERROR:ERROR_SAVING"), handle(manager::onHandleIntent, request("Audio471013", "SAVE", "x")));
    }

    @Test
    public void cancelStopsARunningLoadAndExpansion() throws Exception {
        new Playlist.PlaylistLoader(album()).write(context, "album");
        HookedManager manager = Robolectric.buildService(HookedManager.class).create().get();
        // The hook sends CANCEL through onStartCommand when the load opens its file, so the cancel
        // arrives while onHandleIntent is still inside the load.
        HookedManager.hook = () -> manager.onStartCommand(request("Audio471013", "CANCEL", null), 0, 2);

        // The cancelled load sends ERROR with CANCELLED_LOADING and leaves both playlist slots
        // null.
        assertEquals(asList("ERROR:CANCELLED_LOADING"), handle(manager::onHandleIntent, request("Audio471013", "LOAD", "album")));
        assertNull(Audio471013_PlaylistManager.getCurrentPlaylist());
        assertNull(AudioService.playlist);

        HookedManager expanding = Robolectric.buildService(HookedManager.class).create().get();
        HookedManager.hook = () -> { };
        // The hook does nothing while this load prepares a playlist to expand.
        handle(expanding::onHandleIntent, request("Audio471013", "LOAD", "album"));
        Playlist loaded = Audio471013_PlaylistManager.getCurrentPlaylist();
        // This time the cancel fires at the expansion's first hooked call.
        HookedManager.hook = () -> expanding.onStartCommand(request("Audio471013", "CANCEL", null), 0, 2);
        assertEquals(asList("ERROR:CANCELLED_EXPANDING"), handle(expanding::onHandleIntent, expandAndSave("Audio471013", "x")));
        // The cancelled expansion leaves the same loaded object as the current playlist.
        assertSame(loaded, Audio471013_PlaylistManager.getCurrentPlaylist());

        // An expand queued behind the cancel is reported once, as cancelled.
        HookedManager.hook = () -> { };
        HookedManager cancelled = Robolectric.buildService(HookedManager.class).create().get();
        cancelled.onStartCommand(request("Audio471013", "CANCEL", null), 0, 2);
        assertEquals(asList("ERROR:CANCELLED_EXPANDING"), handle(cancelled::onHandleIntent, expandAndSave("Audio471013", "x")));
    }

    @Test
    public void statusQueriesFollowTheStoredStatus() throws Exception {
        new Playlist.PlaylistLoader(album()).write(context, "album");
        HookedManager manager = Robolectric.buildService(HookedManager.class).create().get();
        List<String> seen = new ArrayList<>();
        // Each hooked call records the stored status and the three query results, giving a
        // snapshot at every file open and array read.
        HookedManager.hook = () -> seen.add(Audio471013_PlaylistManager.getStatus(manager) + " "
                + Audio471013_PlaylistManager.isLoadingOrExpanding(manager) + " "
                + Audio471013_PlaylistManager.isExpanding(manager) + " "
                + Audio471013_PlaylistManager.isSavingOrExpanding(manager));
        handle(manager::onHandleIntent, request("Audio471013", "LOAD", "album"));
        handle(manager::onHandleIntent, expandAndSave("Audio471013", "expanded"));
        // Takes one last snapshot after both requests have finished.
        HookedManager.hook.run();
        // The load is seen once, as LOADING. The expansion's four hooked calls see EXPANDING, with
        // all three queries true. Opening the output file sees SAVING, when only
        // isSavingOrExpanding holds, and the end state is SAVED with all three false.
        assertEquals(asList("LOADING true false false", "EXPANDING true true true", "EXPANDING true true true",
                "EXPANDING true true true", "EXPANDING true true true", "SAVING false false true",
                "SAVED false false false"), seen);
    }

    /**
     * Runs the same sequence for any manager: load, expand and save, save a copy, reload the copy,
     * then a garbled load and a cancelled expand. service is used only to send CANCEL, and current
     * reads that manager's own playlist slot.
     */
    private void roundTrip(String name, Service service, Consumer<Intent> manager, Supplier<Playlist> current) throws Exception {
        new Playlist.PlaylistLoader(album()).write(context, "album");
        assertEquals(asList("PLAYLIST_LOADED"), handle(manager, request(name, "LOAD", "album")));
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(manager, expandAndSave(name, "expanded")));
        assertEquals(asList("PLAYLIST_SAVED"), handle(manager, request(name, "SAVE", "copy")));
        assertEquals(asList("PLAYLIST_LOADED"), handle(manager, request(name, "LOAD", "copy")));
        assertAlbumDetails(current.get());
        assertEquals(expandedTracks(), tracks(current.get()));

        writeGarbled();
        assertEquals(asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), handle(manager, request(name, "LOAD", "garbled")));
        // CANCEL is sent before the expand is handled and still cancels it.
        service.onStartCommand(request(name, "CANCEL", null), 0, 2);
        assertEquals(asList("ERROR:CANCELLED_EXPANDING"), handle(manager, expandAndSave(name, "x")));
    }

    @Test
    public void audio472452RoundTrip() throws Exception {
        Audio472452_PlaylistManager manager = Robolectric.buildService(Audio472452_PlaylistManager.class).create().get();
        roundTrip("Audio472452", manager, manager::onHandleIntent, Audio472452_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void audio472455RoundTrip() throws Exception {
        Audio472455_PlaylistManager manager = Robolectric.buildService(Audio472455_PlaylistManager.class).create().get();
        roundTrip("Audio472455", manager, manager::onHandleIntent, Audio472455_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void audio472457RoundTrip() throws Exception {
        Audio472457_PlaylistManager manager = Robolectric.buildService(Audio472457_PlaylistManager.class).create().get();
        roundTrip("Audio472457", manager, manager::onHandleIntent, Audio472457_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void audio472459RoundTrip() throws Exception {
        Audio472459_PlaylistManager manager = Robolectric.buildService(Audio472459_PlaylistManager.class).create().get();
        // This manager's playlist getter is getLastPlaylist and 472461's is getLoadedPlaylist, so
        // roundTrip takes the getter as a Supplier.
        roundTrip("Audio472459", manager, manager::onHandleIntent, Audio472459_PlaylistManager::getLastPlaylist);
    }

    @Test
    public void audio472461RoundTrip() throws Exception {
        Audio472461_PlaylistManager manager = Robolectric.buildService(Audio472461_PlaylistManager.class).create().get();
        roundTrip("Audio472461", manager, manager::onHandleIntent, Audio472461_PlaylistManager::getLoadedPlaylist);
    }
}
