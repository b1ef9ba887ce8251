/*
 * Runs INFO_TIMEOUT_MILLIS after a tap unless removed. It closes the progress dialog and shows
 * dialog 2 with the item's title and file name, other fields blank.
 */
package com.cyvinex.iucollectionalbum;

final class Audio472461TrackInfoFallback implements Runnable {
  final Audio472461 activity;
  final AudioItem item;

  Audio472461TrackInfoFallback(Audio472461 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.removeInfoFallback();
    // Dropping dialog 2 first forces a rebuild with the new text.
    activity.resetInfoDialog();
    activity.trackTitle = item.title;
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackGenre = "";
    activity.trackComment = "";
    activity.trackFileName = item.fileName;
    activity.prepareInfoDialog();
    activity.showTrackInfo = true;
    activity.showDialog(2);
  }
}
