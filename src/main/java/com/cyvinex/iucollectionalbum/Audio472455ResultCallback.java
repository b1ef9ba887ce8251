package com.cyvinex.iucollectionalbum;

/**
 * Passes a loaded result on to the Audio472455 activity and keeps the message reported with
 * code -3 or -1.
 */
final class Audio472455ResultCallback implements ExpansionTask.ResultCallback {
	
	final Audio472455 outer;
	final AudioItem item;
	Audio472455ResultCallback(final Audio472455 outer, final AudioItem item) { 
		this.outer = outer; this.item = item;
	}

	@Override
	public final void onResult(final ExpansionResult result) {
        // The result is handed on to the outer activity together with the item it was loaded for.
        Audio472455.access$3300(outer, item, result);
    }

	@Override
	public final void onError(final String objectName, final int trackId) {
        // Only codes -3 and -1 keep the message. All other codes are dropped.
        if (trackId == -3 || trackId == -1) {
            outer.lastMessage = objectName;
        }

    }
}
