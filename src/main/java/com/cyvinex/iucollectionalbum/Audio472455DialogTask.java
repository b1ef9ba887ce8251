package com.cyvinex.iucollectionalbum;

/**
 * Implement runnable's run().
 * Fills in the track information of the Audio472455 activity without metadata and shows dialog 2.
 */
final class Audio472455DialogTask implements Runnable {
	
	final Audio472455 outer;
	final AudioItem item;
    Audio472455DialogTask(final Audio472455 outer, final AudioItem item) { 
        this.outer = outer; this.item = item;
    }

    @Override
    public final void run() {

        // Dialog 3 is removed first, as in Audio472455MetadataListener.
        outer.removeDialog(3);
        outer.removeInfoFallback();
        outer.resetInfoDialog();
        outer.trackName = item.title;
        // no metadata retrieved so populate all with empty strings
        outer.trackTitle = "";
        outer.trackArtist = "";
        outer.trackAlbum = "";
        // Every metadata field is empty here. Only the name and description come from the item.
        outer.trackYear = "";
        outer.trackDescription = item.description;
        outer.prepareInfoDialog();
        // trackInfoLoaded is set before dialog 2 is shown.
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }

}
