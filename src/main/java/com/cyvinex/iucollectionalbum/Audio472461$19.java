package com.cyvinex.iucollectionalbum;

import android.widget.Toast;

final class Audio472461$19 implements Runnable {
  final Audio472461 activity;

  Audio472461$19(Audio472461 paramAudio472461) {
    activity = paramAudio472461;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    // The duration argument 1 equals Toast.LENGTH_LONG.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
