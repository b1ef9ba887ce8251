package com.cyvinex.iucollectionalbum;

final class Audio472461$18 implements Runnable {
  final Audio472461 activity;
  final AudioItem item;

  Audio472461$18(Audio472461 paramAudio472461, AudioItem paramAudioItem) {
    activity = paramAudio472461;
    item = paramAudioItem;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Audio472461.access$5300(activity);
    Audio472461.access$5500(activity);
    activity.trackTitle = item.title;
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackGenre = "";
    activity.trackComment = "";
    activity.trackFileName = item.fileName;
    Audio472461.access$5100(activity);
    activity.showTrackInfo = true;
    activity.showDialog(2);
  }
}
