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
	public final void onError(String fileName, int code) {
		// Only codes -3 and -1 record the file name on the activity; all other errors are ignored.
		if (code == -3 || code == -1)	{
			activity.failedFileName = fileName;
			return;
		} else {
			return;
		}
	}
}
