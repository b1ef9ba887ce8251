/*
 * Passes ExpansionTask outcomes to Audio472457: a result goes to handleExpansionResult with the
 * item given at construction, and an error with status -3 or -1 stores its file name in
 * failedFileName.
 */
package com.cyvinex.iucollectionalbum;

final class Audio472457ExpansionCallback implements ExpansionTask.ResultCallback {
    final Audio472457 audio;
    final AudioItem item;

    Audio472457ExpansionCallback(Audio472457 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ExpansionResult result) {
        audio.handleExpansionResult(item, result);
    }

    @Override
    public final void onError(String fileName, int statusCode) {
        // Only the error codes -3 and -1 record the file name.
        if (statusCode != -3 && statusCode != -1) {
            return;
        }
        audio.failedFileName = fileName;
    }
}
