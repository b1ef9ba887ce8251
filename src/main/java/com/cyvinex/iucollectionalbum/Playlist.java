/*
 * Models an album playlist and holds two helpers that build one. PlaylistLoader reads a playlist
 * from, or writes one to, a JSON file in app-private storage and keeps its timestamp.
 * PlaylistExpander assembles one from parallel arrays. Both keep a volatile state that another
 * thread may set to CANCELLED. Both set the result only after a final cancel check, so a run that
 * is already cancelled there never exposes a partial playlist.
 */
package com.cyvinex.iucollectionalbum;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An album's playlist: its details and its tracks in order.
 */
public class Playlist {

    public String id;
    public String name;
    public String description;
    public String genre;
    public String artist;
    public String artwork;
    /**
     * Starts empty and keeps tracks in play order.
     */
    public List<AudioItem> tracks = new ArrayList<AudioItem>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads a playlist from, or writes one to, an app private file as JSON. The managers set
     * state to CANCELLED from another thread; a read checks it before each track.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile, so a CANCELLED written by another thread is seen by the read loop.
         */
        public volatile LoaderState state = LoaderState.PENDING;

        /** When the playlist read (or written) was written. */
        public long timestampMillis;

        /**
         * Set by the writing constructor, or by a read only when it finishes.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /** A loader that writes the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file is missing. Content that is not a playlist
         * leaves hasFailed() true and no playlist.
         */
        public void read(Context context, String fileName) throws IOException {
            // A loader cancelled before it starts does nothing and stays CANCELLED.
            if (state == LoaderState.CANCELLED) return;
            state = LoaderState.RUNNING;

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // openFileInput throws FileNotFoundException, an IOException, when the file is
            // missing.
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            catch (IOException e) {
                state = LoaderState.FAILED;
                // The state is set to FAILED first, then the error goes on to the caller.
                throw e;
            }

            try {
                JSONObject json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                // Missing or null string fields become null. timestampMillis and tracks are
                // required; without them a JSONException sets FAILED.
                Playlist result = new Playlist(getString(json, "id"), getString(json, "name"));
                result.description = getString(json, "description");
                result.genre = getString(json, "genre");
                result.artist = getString(json, "artist");
                result.artwork = getString(json, "artwork");
                long timestamp = json.getLong("timestampMillis");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    // Returns with state CANCELLED, leaving the playlist and timestamp as they
                    // were.
                    if (state == LoaderState.CANCELLED) return;
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.title = getString(track, "title");
                    item.description = getString(track, "description");
                    item.fileName = getString(track, "fileName");
                    item.trackType = getString(track, "trackType");
                    result.tracks.add(item);
                }
                if (state == LoaderState.CANCELLED) return;
                // The timestamp and playlist are replaced together, and only by a read that
                // finished uncancelled.
                timestampMillis = timestamp;
                playlist = result;
                state = LoaderState.DONE;
            }
            catch (JSONException e) {
                // The JSONException is not rethrown; callers see it through hasFailed().
                state = LoaderState.FAILED;
            }
        }

        /** Writes the playlist this loader was made with, and the time of writing. */
        public void write(Context context, String fileName) throws IOException {
            // write does not check for cancellation; it sets RUNNING even over CANCELLED.
            state = LoaderState.RUNNING;
            try {
                // The time is taken before the file is written and stays in the loader even if
                // writing fails.
                timestampMillis = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                // putOpt leaves out null values, and read turns the missing keys back into null.
                json.putOpt("id", playlist.id);
                json.putOpt("name", playlist.name);
                json.putOpt("description", playlist.description);
                json.putOpt("genre", playlist.genre);
                json.putOpt("artist", playlist.artist);
                json.putOpt("artwork", playlist.artwork);
                json.put("timestampMillis", timestampMillis);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    JSONObject track = new JSONObject();
                    track.putOpt("title", item.title);
                    track.putOpt("description", item.description);
                    track.putOpt("fileName", item.fileName);
                    track.putOpt("trackType", item.trackType);
                    tracks.put(track);
                }
                json.put("tracks", tracks);

                // MODE_PRIVATE replaces any earlier content of the file.
                try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoaderState.DONE;
            }
            catch (JSONException e) {
                state = LoaderState.FAILED;
                // Wrapped in an IOException, so callers handle a single exception type.
                throw new IOException(e);
            }
            catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /** The playlist read, or null when the read failed or was cancelled. */
        public Playlist getPlaylist(Context context) {
            // A cancel made after a finished read still hides the playlist.
            return isCancelled() ? null : playlist;
        }

        public boolean isCancelled() { return state == LoaderState.CANCELLED; }

        public boolean hasFailed() { return state == LoaderState.FAILED; }

        public boolean isPending() { return state == LoaderState.PENDING; }

        public boolean isRunning() { return state == LoaderState.RUNNING; }

        private static String getString(JSONObject json, String key) throws JSONException {
            // For example, {"genre": null} and an object without "genre" both give null.
            return json.isNull(key) ? null : json.getString(key);
        }
    }

    /**
     * Builds a playlist with the given id, name and details from parallel arrays of track
     * files, titles, descriptions and types. cancel() may be called from another thread; the
     * expansion checks it before each entry.
     */
    public static class PlaylistExpander {

        private enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * volatile, so cancel() from another thread is seen by the loop in expand.
         */
        private volatile ExpanderState state = ExpanderState.PENDING;

        private final String id;
        private final String name;
        public String description;
        public String genre;
        public String artist;
        public String artwork;

        private Playlist playlist;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Runs on the calling thread; getPlaylist() then gives the result. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // An expander cancelled before it starts returns at once without a playlist.
            if (state == ExpanderState.CANCELLED) return this;
            state = ExpanderState.RUNNING;

            Playlist result = new Playlist(id, name);
            // The detail fields are copied now, so they must be set before expand is called.
            result.description = description;
            result.genre = genre;
            result.artist = artist;
            result.artwork = artwork;
            // files sets the count. titles, descriptions and trackTypes must be at least as long,
            // or an exception leaves the state RUNNING.
            for (int i = 0; i < files.length; i++) {
                if (state == ExpanderState.CANCELLED) return this;
                AudioItem item = new AudioItem();
                item.fileName = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.trackType = trackTypes[i];
                result.tracks.add(item);
            }
            if (state == ExpanderState.CANCELLED) return this;
            // Set only when no cancel came before this point.
            playlist = result;
            state = ExpanderState.DONE;
            return this;
        }

        /** The expanded playlist, or null before expand() or after cancel(). */
        public Playlist getPlaylist() {
            return isCancelled() ? null : playlist;
        }

        public void cancel() {
            // Also hides a playlist that was already built, since getPlaylist checks this state.
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() { return state == ExpanderState.CANCELLED; }

        public boolean isPending() { return state == ExpanderState.PENDING; }

        public boolean isRunning() { return state == ExpanderState.RUNNING; }
    }
}
