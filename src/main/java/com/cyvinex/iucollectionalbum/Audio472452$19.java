package com.cyvinex.iucollectionalbum;

import android.widget.Toast;

final class Audio472452$19 implements Runnable {
	Audio472452$19(final Audio472452 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 and shows a long toast about the failure.
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio472452 audio;
}
