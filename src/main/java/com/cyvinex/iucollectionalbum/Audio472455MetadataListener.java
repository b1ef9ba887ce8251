package com.cyvinex.iucollectionalbum;

/**
 * Fills in the track information of the Audio472455 activity from the loaded metadata
 * and shows dialog 2.
 */
final class Audio472455MetadataListener implements MetadataListener {
	
	final Audio472455 outer;
    final AudioItem item;
    Audio472455MetadataListener(final Audio472455 outer, final AudioItem item) { 
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        outer.removeInfoFallback();
        outer.trackName = item.title;
        if (trackInfo != null) {
            outer.trackTitle = trackInfo.title;
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
        } else {
            // No metadata, populate with empty strings
            outer.trackTitle = "";
            outer.trackArtist = "";
            outer.trackAlbum = "";
        }
        // The year is always cleared, even when metadata was found.
        outer.trackYear = "";
        outer.trackDescription = item.description;
        outer.prepareInfoDialog();
        // trackInfoLoaded is set before showDialog(2), so the dialog is built after all track
        // fields are filled.
        outer.trackInfoLoaded = true;
        outer.resetInfoDialog();
        outer.showDialog(2);
    } // end of onTrackInfo() method
}
