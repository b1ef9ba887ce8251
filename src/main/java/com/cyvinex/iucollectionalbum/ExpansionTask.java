/*
 * Reads a track file's title, artist, album and genre with MediaMetadataRetriever on a background
 * thread, then reports through ResultCallback. Failures inside doInBackground are only recorded in
 * error. onPostExecute turns them into an onError call and still follows it with onResult(null). A
 * cancelled task calls only onError with -2. A result whose trackInfo is null means the file was
 * read but held none of the four fields.
 */
package com.cyvinex.iucollectionalbum;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;

/**
 * Reads the metadata of a track's audio file (its fileName in the app's files directory) in the
 * background and reports it to the callback on the main thread.
 */
class ExpansionTask extends AsyncTask<Void, Void, ExpansionResult> {

	interface ResultCallback {
		/** The result, or null after onError reported why there is none. */
		void onResult(ExpansionResult result);

		/** code: -1 the file is missing, -2 the task was cancelled, -3 the file can't be read. */
		void onError(String fileName, int code);
	}

	private final Context context;
	private final String fileName;
	private final ResultCallback callback;
	/**
	 * Stays 0 unless doInBackground sets -1 or -3; AsyncTask runs onPostExecute after
	 * doInBackground, so the value is seen there.
	 */
	private int error;

	ExpansionTask(final Context context, final AudioItem item, final ResultCallback callback) {
		this.context = context;
		// Only the file name is kept, not the item.
		this.fileName = item.fileName;
		this.callback = callback;
	}

	@Override
	protected ExpansionResult doInBackground(final Void... params) {
		// fileName is resolved relative to the app's files directory.
		final File file = new File(context.getFilesDir(), fileName);
		if (!file.exists()) {
			error = -1;
			return null;
		}
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getPath());
			final TrackInfo trackInfo = new TrackInfo();
			trackInfo.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			trackInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			trackInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			trackInfo.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			// Only when all four are null is the result empty. One present field keeps the whole
			// TrackInfo, with the others left null.
			if (trackInfo.title == null && trackInfo.artist == null && trackInfo.album == null
					&& trackInfo.genre == null)
				return new ExpansionResult(null);
			return new ExpansionResult(trackInfo);
		} catch (final RuntimeException e) {
			error = -3;
			return null;
		} finally {
			try {
				// Runs on every path, including both successful returns.
				retriever.release();
			} catch (final IOException e) {
				// Nothing is left to release.
			}
		}
	}

	@Override
	protected void onPostExecute(final ExpansionResult result) {
		// After onError, onResult is still called, with null.
		if (error != 0)
			callback.onError(fileName, error);
		callback.onResult(result);
	}

	@Override
	protected void onCancelled(final ExpansionResult result) {
		// AsyncTask calls this instead of onPostExecute, so onResult is not called for a cancelled
		// task.
		callback.onError(fileName, -2);
	}
}
