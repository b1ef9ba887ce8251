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

        audio.retrieveAndResetDialogStatus();

        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoComment = "";
        audio.infoNotes = "";
        audio.infoLocation = item.fileName;

        audio.startTrackTranslationIfNeeded();
        audio.infoReady = true;

        audio.showDialog(2);
    }
}
