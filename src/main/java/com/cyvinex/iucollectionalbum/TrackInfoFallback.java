package com.cyvinex.iucollectionalbum;

/**
 * Opens the translation popup for the item with only its title and description. The other text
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
	activity.InfoTranslationPopupWindow();
	activity.DisplayTranslationWindow();
        activity.titleTextInTranslationPopup = item.title;
        activity.originalTextInTranslationPopup = "";
        activity.translatedTextInTranslationPopup = "";
        activity.focusWordsInTranslationPopup = "";
        activity.notesTextInTranslationPopup = "";
        activity.descriptionTextInTranslationPopup = item.description;

        activity.initializePopupButtons();
        activity.isTranslationPopupShown = true;
        activity.showDialog(2);
    }
}
