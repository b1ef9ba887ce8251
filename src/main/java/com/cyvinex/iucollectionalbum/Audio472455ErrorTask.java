package com.cyvinex.iucollectionalbum;

import android.widget.Toast;

/**
 * Implement runnable's run().
 * Removes dialog 3 and tells the user that the track information could not be retrieved.
 */
final class Audio472455ErrorTask implements Runnable {
	
	final Audio472455 outer;
	Audio472455ErrorTask(final Audio472455 outer) { this.outer = outer; }

	@Override
	public final void run() {
    	// Dialog 3 is removed before the toast so that it is not left open after the failure.
    	outer.removeDialog(3);
    	Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
