package com.cyvinex.iucollectionalbum;

/**
 * Fills the activity's track info for one item from the file's metadata and then shows dialog 2.
 */
final class TrackInfoCallback implements MetadataListener
{

    final Audio472459 activity;
    final AudioItem item;

    TrackInfoCallback(Audio472459 audio472459, AudioItem audioitem)
    {
        activity = audio472459;
        item = audioitem;
    }

    @Override
	public final void onTrackInfo(TrackInfo trackinfo)
    {
	activity.removeDialog(3);
	activity.removeInfoFallback();
	activity.infoTitle = item.title;
	// With null track info the text fields are cleared, so nothing from a previous track remains.
	// The notes text is always cleared.
	if(trackinfo != null)
	    {
	    	activity.infoArtist = trackinfo.artist;
	    	activity.infoAlbum = trackinfo.album;
		activity.infoGenre = trackinfo.genre;
	    } else
	    {
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
	    }
	activity.infoNotes = "";
	activity.infoDescription = item.description;

		// The dialog is prepared and shown only after every field is assigned.
		activity.prepareInfoDialog();
		activity.showingTrackInfo = true;
		activity.resetInfoDialog();
	    activity.showDialog(2);
    }
}
