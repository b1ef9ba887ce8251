package com.cyvinex.iucollectionalbum;

/**
 * Passes a loaded result on to the Audio472455 activity and keeps the file name reported with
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
        outer.handleExpansionResult(item, result);
    }

	@Override
	public final void onError(final String fileName, final int code) {
        // Only codes -3 and -1 keep the file name. All other codes are dropped.
        if (code == -3 || code == -1) {
            outer.failedFileName = fileName;
        }

    }
}
