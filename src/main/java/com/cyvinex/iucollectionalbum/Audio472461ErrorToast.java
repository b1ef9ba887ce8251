/*
 * Runs on the UI thread when an expansion gives no result, closing progress dialog 3 and showing a
 * long failure toast.
 */
package com.cyvinex.iucollectionalbum;

import android.widget.Toast;

final class Audio472461ErrorToast implements Runnable {
  final Audio472461 activity;

  Audio472461ErrorToast(Audio472461 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
