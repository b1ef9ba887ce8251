package com.cyvinex.iucollectionalbum;

/**
 * Forwards one track's expansion results to the activity.
 */
final class Audio471013$16 implements ExpansionTask.ResultCallback {
	Audio471013$16(final Audio471013 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ExpansionResult expansionResult) {
		Audio471013.access$3300(this.audio, this.item, expansionResult);
	}

	@Override
	public final void onError(String fileName, int expansionFileVersion) {
		// Only versions -3 and -1 update trackFileName; any other leaves it as it was.
		if (expansionFileVersion == -3 || expansionFileVersion == -1)
			this.audio.trackFileName = fileName;
	}

	final Audio471013 audio;
	final AudioItem item;
}
