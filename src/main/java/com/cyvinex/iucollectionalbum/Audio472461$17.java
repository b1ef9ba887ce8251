package com.cyvinex.iucollectionalbum;

final class Audio472461$17 implements MetadataListener {
  final Audio472461 activity;
  final AudioItem item;

  Audio472461$17(Audio472461 paramAudio472461, AudioItem paramAudioItem) {
    activity = paramAudio472461;
    item = paramAudioItem;
  }

  /**
   * A null TrackInfo blanks artist, album and genre so the previous track's values don't show.
   * Title and file name always come from the item.
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    activity.removeDialog(3);
    Audio472461.access$5300(activity);
    activity.trackTitle = item.title;
    if (paramTrackInfo != null) {
      activity.trackArtist = paramTrackInfo.artist;
      activity.trackAlbum = paramTrackInfo.album;
      activity.trackGenre = paramTrackInfo.genre;
    } else {
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackGenre = "";
    }
    activity.trackComment = "";
    activity.trackFileName = item.fileName;
    Audio472461.access$5100(activity);
    activity.showTrackInfo = true;
    Audio472461.access$5500(activity);
    activity.showDialog(2);
  }
}
