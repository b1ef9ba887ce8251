/*
 * Binds the shared album screen to Audio472461_PlaylistManager and to the Audio472461 helpers,
 * which fill the track fields here. Its dialog lists the file name last.
 */
package com.cyvinex.iucollectionalbum;

import android.content.Intent;

/**
 * Album screen 472461: its tracks come from Audio472461_PlaylistManager.
 */
public class Audio472461 extends AlbumActivity {

	/**
	 * Recorded by Audio472461ExpansionCallback for error codes -3 and -1.
	 */
	String failedFileName;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackFileName;
	/**
	 * Set true by the helpers just before dialog 2 opens.
	 */
	boolean showTrackInfo;

	public Audio472461() {
		super("472461", Audio472461_PlaylistManager.class);
	}

	@Override
	String getActionPrefix() {
		return Audio472461_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent createLoadIntent(final String fileName) {
		// Called once, from onCreate, with "472461.playlist".
		return Audio472461_PlaylistManager.buildLoadIntent(this, fileName);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio472461_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setCurrentPlaylist(final Playlist playlist) {
		Audio472461_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	boolean isLoadingOrExpanding() {
		return Audio472461_PlaylistManager.isLoading(this);
	}

	@Override
	Runnable createInfoFallback(final AudioItem item) {
		return new Audio472461TrackInfoFallback(this, item);
	}

	@Override
	ExpansionTask.ResultCallback createResultCallback(final AudioItem item) {
		return new Audio472461ExpansionCallback(this, item);
	}

	@Override
	MetadataListener createMetadataListener(final AudioItem item) {
		return new Audio472461TrackInfoListener(this, item);
	}

	@Override
	Runnable createErrorTask() {
		return new Audio472461ErrorToast(this);
	}

	@Override
	String[] getInfoFields() {
		// With no metadata, the empty artist, album and genre drop out and the message is just the
		// file name.
		return new String[] { trackTitle, trackArtist, trackAlbum, trackGenre, trackFileName };
	}
}
