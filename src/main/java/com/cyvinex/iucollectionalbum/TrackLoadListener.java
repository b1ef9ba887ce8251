package com.cyvinex.iucollectionalbum;

/**
 * Passes expansion results for one item back to the activity.
 */
final class TrackLoadListener implements ExpansionTask.ResultCallback {
	final Audio472459 activity;
	final AudioItem item;

	TrackLoadListener(Audio472459 audio472459, AudioItem audioitem) {
		activity = audio472459;
		item = audioitem;
	}

	@Override
	public final void onResult(ExpansionResult expansionresult) {
		activity.handleExpansionResult(item, expansionresult);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 record the message on the activity; all other errors are ignored.
		if (i == -3 || i == -1)	{
			activity.expansionErrorMessage = s;
			return;
		} else {
			return;
		}
	}
}
