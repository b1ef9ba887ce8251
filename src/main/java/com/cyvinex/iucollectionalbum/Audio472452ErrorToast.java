/*
 * Runnable that removes dialog 3 from the given Audio472452 and shows a long toast saying the
 * track info could not be obtained.
 */
package com.cyvinex.iucollectionalbum;

import android.widget.Toast;

final class Audio472452ErrorToast implements Runnable {
	Audio472452ErrorToast(final Audio472452 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio472452 audio;
}
