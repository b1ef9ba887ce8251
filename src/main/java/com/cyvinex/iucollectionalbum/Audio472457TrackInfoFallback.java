/*
 * Timer task posted on the activity's handler after a tap. When it runs, it replaces the progress
 * dialog with dialog 2, built from the item alone.
 */
package com.cyvinex.iucollectionalbum;

/**
 * Used when no metadata arrives. Only title and location are filled and every other field is
 * empty, which matches the listener's result for null.
 */
final class Audio472457TrackInfoFallback implements Runnable {
    final Audio472457 audio;
    final AudioItem item;

    Audio472457TrackInfoFallback(Audio472457 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.removeInfoFallback();

        // Removing dialog 2 here makes showDialog(2) rebuild it with the new title and message.
        audio.resetInfoDialog();

        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoNotes = "";
        audio.infoLocation = item.fileName;

        audio.prepareInfoDialog();
        audio.infoReady = true;

        audio.showDialog(2);
    }
}
