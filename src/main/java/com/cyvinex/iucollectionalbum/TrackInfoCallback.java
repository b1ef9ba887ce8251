package com.cyvinex.iucollectionalbum;

/**
 * Fills the activity's translation popup for one item from the track info and then shows dialog 2.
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
	activity.InfoTranslationPopupWindow();
	activity.titleTextInTranslationPopup = item.title;
	// With null track info the text fields are cleared, so nothing from a previous track remains.
	// The notes text is always cleared.
	if(trackinfo != null)
	    {
	    	activity.originalTextInTranslationPopup = trackinfo.artist;
	    	activity.translatedTextInTranslationPopup = trackinfo.album;
		activity.focusWordsInTranslationPopup = trackinfo.genre;
	    } else
	    {
		activity.originalTextInTranslationPopup = "";
		activity.translatedTextInTranslationPopup = "";
		activity.focusWordsInTranslationPopup = "";
	    }
	activity.notesTextInTranslationPopup = "";
	activity.descriptionTextInTranslationPopup = item.description;

		// The buttons are set up and the window is displayed only after every field is assigned.
		activity.initializePopupButtons();
		activity.isTranslationPopupShown = true;
		activity.DisplayTranslationWindow();
	    activity.showDialog(2);
    }
}
