package com.cyvinex.iucollectionalbum;

/**
 * Shows the track info for the item with only its title and description. The other text
 * fields are cleared so nothing from a previous track remains.
 */
final class TrackInfoFallback
    implements Runnable
{

    final Audio472459 activity;
    final AudioItem item;

    TrackInfoFallback(Audio472459 audio472459, AudioItem audioitem)
    {
        activity = audio472459;
        item = audioitem;
    }

    @Override
	public final void run()
    {
        activity.removeDialog(3);
	activity.removeInfoFallback();
	activity.resetInfoDialog();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoNotes = "";
        activity.infoDescription = item.description;

        activity.prepareInfoDialog();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
