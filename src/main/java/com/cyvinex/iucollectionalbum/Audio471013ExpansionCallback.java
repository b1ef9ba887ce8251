/*
 * Created per tap by createResultCallback. onResult hands the result, null included, to
 * handleExpansionResult with the tapped item, and onError only records a failing file name on the
 * activity.
 */
package com.cyvinex.iucollectionalbum;

/**
 * Forwards one track's expansion results to the activity.
 */
final class Audio471013ExpansionCallback implements ExpansionTask.ResultCallback {
	Audio471013ExpansionCallback(final Audio471013 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ExpansionResult expansionResult) {
		this.audio.handleExpansionResult(this.item, expansionResult);
	}

	@Override
	public final void onError(String fileName, int code) {
		// Only codes -3 and -1 update failedFileName; any other leaves it as it was.
		if (code == -3 || code == -1)
			this.audio.failedFileName = fileName;
	}

	final Audio471013 audio;
	final AudioItem item;
}
