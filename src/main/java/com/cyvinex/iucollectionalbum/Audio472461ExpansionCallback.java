/*
 * Each tap makes one instance holding the tapped item, so handleExpansionResult always gets the
 * track that was tapped. A null result there leads to the error toast.
 */
package com.cyvinex.iucollectionalbum;

/**
 * Hands a finished expansion back to the activity for this item.
 */
final class Audio472461ExpansionCallback implements ExpansionTask.ResultCallback {
  final Audio472461 activity;
  final AudioItem item;

  Audio472461ExpansionCallback(Audio472461 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(ExpansionResult result) {
    activity.handleExpansionResult(item, result);
  }

  @Override
  public final void onError(String fileName, int code) {
    // Only codes -3 and -1 keep the file name. Other error codes are dropped.
    if ((code == -3) || (code == -1)) {
      activity.failedFileName = fileName;
    }
  }
}
