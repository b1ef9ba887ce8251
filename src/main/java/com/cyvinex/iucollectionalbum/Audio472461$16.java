package com.cyvinex.iucollectionalbum;

/**
 * Hands a finished expansion back to the activity for this item.
 */
final class Audio472461$16 implements ExpansionTask.ResultCallback {
  final Audio472461 activity;
  final AudioItem item;

  Audio472461$16(Audio472461 paramAudio472461, AudioItem paramAudioItem) {
    activity = paramAudio472461;
    item = paramAudioItem;
  }

  @Override
  public final void onResult(ExpansionResult paramExpansionResult) {
    Audio472461.access$3300(activity, item, paramExpansionResult);
  }

  @Override
  public final void onError(String paramString, int paramInt) {
    // Only codes -3 and -1 keep the message. Other error codes are dropped.
    if ((paramInt == -3) || (paramInt == -1)) {
      activity.errorMessage = paramString;
    }
  }
}
