/*
 * Binds the shared album screen to Audio471013_PlaylistManager's static methods and to the four
 * Audio471013 helper classes. Those helpers write track info into the fields here before
 * prepareInfoDialog reads them through getInfoFields.
 */
package com.cyvinex.iucollectionalbum;

import android.content.Intent;

/**
 * Album screen 471013: its tracks come from Audio471013_PlaylistManager.
 */
public class Audio471013 extends AlbumActivity {

	/**
	 * Written by Audio471013ExpansionCallback.onError with the failing file name.
	 */
	String failedFileName;
	/**
	 * Set by the fallback or the metadata listener on each tap, then read in the order
	 * getInfoFields lists them.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoNotes;
	String infoDescription;
	boolean showingTrackInfo;

	public Audio471013() {
		super("471013", Audio471013_PlaylistManager.class);
	}

	@Override
	String getActionPrefix() {
		return Audio471013_PlaylistManager.getPackagePrefix();
	}

	@Override
	Intent createLoadIntent(final String fileName) {
		return Audio471013_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio471013_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(final Playlist playlist) {
		Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	boolean isLoadingOrExpanding() {
		return Audio471013_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	Runnable createInfoFallback(final AudioItem item) {
		return new Audio471013TrackInfoFallback(this, item);
	}

	@Override
	ExpansionTask.ResultCallback createResultCallback(final AudioItem item) {
		return new Audio471013ExpansionCallback(this, item);
	}

	@Override
	MetadataListener createMetadataListener(final AudioItem item) {
		return new Audio471013TrackInfoListener(this, item);
	}

	@Override
	Runnable createErrorTask() {
		return new Audio471013ErrorToast(this);
	}

	@Override
	String[] getInfoFields() {
		// With no metadata, artist, album and genre are empty and dropped, so the dialog shows the
		// title with only the description line.
		return new String[] { infoTitle, infoArtist, infoAlbum, infoGenre, infoDescription };
	}
}
