/*
 * Runnable that removes dialog 3 from the Audio472457 activity and shows a long toast saying track
 * info could not be fetched.
 */
package com.cyvinex.iucollectionalbum;

import android.widget.Toast;

final class Audio472457ErrorToast implements Runnable {
    final Audio472457 audio;

    Audio472457ErrorToast(Audio472457 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
