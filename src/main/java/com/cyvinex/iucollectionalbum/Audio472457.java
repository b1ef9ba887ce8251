/*
 * Binds the shared album screen to Audio472457_PlaylistManager and the Audio472457 helpers. Its
 * info dialog ends with a location line instead of a description.
 */
package com.cyvinex.iucollectionalbum;

import android.content.Intent;

/**
 * Album screen 472457: its tracks come from Audio472457_PlaylistManager.
 */
public class Audio472457 extends AlbumActivity {

	String failedFileName;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoNotes;
	/**
	 * Set to the track's file name by both the fallback and the listener.
	 */
	String infoLocation;
	/**
	 * Set true just before dialog 2 is shown.
	 */
	boolean infoReady;

	public Audio472457() {
		super("472457", Audio472457_PlaylistManager.class);
	}

	@Override
	String getActionPrefix() {
		return Audio472457_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent createLoadIntent(final String fileName) {
		return Audio472457_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio472457_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(final Playlist playlist) {
		Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	boolean isLoadingOrExpanding() {
		return Audio472457_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	Runnable createInfoFallback(final AudioItem item) {
		return new Audio472457TrackInfoFallback(this, item);
	}

	@Override
	ExpansionTask.ResultCallback createResultCallback(final AudioItem item) {
		return new Audio472457ExpansionCallback(this, item);
	}

	@Override
	MetadataListener createMetadataListener(final AudioItem item) {
		return new Audio472457TrackInfoListener(this, item);
	}

	@Override
	Runnable createErrorTask() {
		return new Audio472457ErrorToast(this);
	}

	@Override
	String[] getInfoFields() {
		// Title first, then artist, album, genre and location as lines. With no metadata, the
		// dialog shows the title and the file name only.
		return new String[] { infoTitle, infoArtist, infoAlbum, infoGenre, infoLocation };
	}
}
