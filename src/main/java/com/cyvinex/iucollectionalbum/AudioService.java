/*
 * Holds one static playlist reference, set when a playlist is loaded and cleared when that same
 * playlist is expanded.
 */
package com.cyvinex.iucollectionalbum;

/**
 * Keeps the playlist the playlist managers loaded last, until an expansion replaces it.
 */
public class AudioService {

    static Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    /** The expanded playlist replaces the one given, so it is let go when it is the one kept. */
    static void onPlaylistExpanded(Playlist playlist) {
        // Compared by identity: a different playlist loaded in the meantime stays in place.
        if (AudioService.playlist == playlist) {
            AudioService.playlist = null;
        }
    }
}
