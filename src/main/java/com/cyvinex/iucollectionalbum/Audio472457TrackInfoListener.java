/*
 * Called through handleExpansionResult with the metadata for the tapped item, it writes title,
 * artist, album, genre and location into Audio472457 and shows dialog 2. The steps run in order:
 * the fields are set, prepareInfoDialog builds the text, then the old dialog 2 is removed so
 * showDialog(2) rebuilds it from that text.
 */
package com.cyvinex.iucollectionalbum;

/**
 * Handles the arrival of metadata by closing dialog 3 and removing the fallback, so the fallback
 * cannot fill the info a second time. A null result leaves artist, album and genre empty.
 */
final class Audio472457TrackInfoListener implements MetadataListener {
    final Audio472457 audio;
    final AudioItem item;

    Audio472457TrackInfoListener(Audio472457 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        audio.removeDialog(3);

        audio.removeInfoFallback();

        audio.infoTitle = item.title;
        if (result != null) {
            audio.infoArtist = result.artist;
            audio.infoAlbum = result.album;
            audio.infoGenre = result.genre;
        }
        else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoNotes = "";
        // Location comes from the item even when metadata arrived, the same as in the fallback.
        audio.infoLocation = item.fileName;

        audio.prepareInfoDialog();
        // Set before the dialog status is reset and dialog 2 is shown.
        audio.infoReady = true;
        audio.resetInfoDialog();
        audio.showDialog(2);
    }
}
