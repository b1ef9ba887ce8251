/*
 * Receives metadata through handleExpansionResult and shows it in dialog 2. It closes the progress
 * dialog and cancels the pending fallback first, so the fallback cannot fill the info a second
 * time.
 */
package com.cyvinex.iucollectionalbum;

final class Audio472461TrackInfoListener implements MetadataListener {
  final Audio472461 activity;
  final AudioItem item;

  Audio472461TrackInfoListener(Audio472461 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  /**
   * A null TrackInfo blanks artist, album and genre so the previous track's values don't show.
   * Title and file name always come from the item.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    activity.removeDialog(3);
    activity.removeInfoFallback();
    activity.trackTitle = item.title;
    if (trackInfo != null) {
      activity.trackArtist = trackInfo.artist;
      activity.trackAlbum = trackInfo.album;
      activity.trackGenre = trackInfo.genre;
    } else {
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackGenre = "";
    }
    activity.trackComment = "";
    activity.trackFileName = item.fileName;
    activity.prepareInfoDialog();
    activity.showTrackInfo = true;
    // The removal comes after prepareInfoDialog but before showDialog(2), which is all
    // onCreateDialog needs to read the fresh title and message.
    activity.resetInfoDialog();
    activity.showDialog(2);
  }
}
