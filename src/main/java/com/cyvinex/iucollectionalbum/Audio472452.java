/*
 * Binds the shared album screen to Audio472452_PlaylistManager, whose isLoading answers the
 * running-work check. The four Audio472452 helper classes fill the info fields here.
 */
package com.cyvinex.iucollectionalbum;

import android.content.Intent;

/**
 * Album screen 472452: its tracks come from Audio472452_PlaylistManager.
 */
public class Audio472452 extends AlbumActivity {

	/**
	 * Set by Audio472452ExpansionCallback only for error codes -3 and -1.
	 */
	String failedFileName;
	/**
	 * Written by the fallback or the metadata listener before each showing of dialog 2.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoNotes;
	String infoDescription;
	boolean showingTrackInfo;

	public Audio472452() {
		super("472452", Audio472452_PlaylistManager.class);
	}

	@Override
	String getActionPrefix() {
		return Audio472452_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent createLoadIntent(final String fileName) {
		return Audio472452_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio472452_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(final Playlist playlist) {
		Audio472452_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	boolean isLoadingOrExpanding() {
		return Audio472452_PlaylistManager.isLoading(this);
	}

	@Override
	Runnable createInfoFallback(final AudioItem item) {
		return new Audio472452TrackInfoFallback(this, item);
	}

	@Override
	ExpansionTask.ResultCallback createResultCallback(final AudioItem item) {
		return new Audio472452ExpansionCallback(this, item);
	}

	@Override
	MetadataListener createMetadataListener(final AudioItem item) {
		return new Audio472452TrackInfoListener(this, item);
	}

	@Override
	Runnable createErrorTask() {
		return new Audio472452ErrorToast(this);
	}

	@Override
	String[] getInfoFields() {
		// Dialog 2 takes infoTitle as its title and the non-empty ones of artist, album, genre and
		// description as lines.
		return new String[] { infoTitle, infoArtist, infoAlbum, infoGenre, infoDescription };
	}
}
