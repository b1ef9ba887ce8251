/*
 * Binds the shared album screen to Audio472455_PlaylistManager and to its own helpers:
 * Audio472455DialogTask as the timeout fallback, plus Audio472455ResultCallback,
 * Audio472455MetadataListener and Audio472455ErrorTask.
 */
package com.cyvinex.iucollectionalbum;

import android.content.Intent;

/**
 * Album screen 472455: its tracks come from Audio472455_PlaylistManager.
 */
public class Audio472455 extends AlbumActivity {

	String failedFileName;
	/**
	 * trackName, not trackTitle, becomes dialog 2's title; trackTitle is the first message line.
	 */
	String trackName;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackDescription;
	boolean trackInfoLoaded;

	public Audio472455() {
		super("472455", Audio472455_PlaylistManager.class);
	}

	@Override
	String getActionPrefix() {
		return Audio472455_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent createLoadIntent(final String fileName) {
		return Audio472455_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio472455_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(final Playlist playlist) {
		Audio472455_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	boolean isLoadingOrExpanding() {
		return Audio472455_PlaylistManager.isLoading(this);
	}

	@Override
	Runnable createInfoFallback(final AudioItem item) {
		return new Audio472455DialogTask(this, item);
	}

	@Override
	ExpansionTask.ResultCallback createResultCallback(final AudioItem item) {
		return new Audio472455ResultCallback(this, item);
	}

	@Override
	MetadataListener createMetadataListener(final AudioItem item) {
		return new Audio472455MetadataListener(this, item);
	}

	@Override
	Runnable createErrorTask() {
		return new Audio472455ErrorTask(this);
	}

	@Override
	String[] getInfoFields() {
		// The message lines follow in this order: trackTitle, trackArtist, trackAlbum,
		// trackDescription, with null or empty ones left out. For example, only a name and a
		// description give a one-line message.
		return new String[] { trackName, trackTitle, trackArtist, trackAlbum, trackDescription };
	}
}
