/*
 * Binds the shared album screen to Audio472459_PlaylistManager, whose getPrefix, loadIntent and
 * getLastPlaylist/setLastPlaylist answer the base hooks. TrackInfoFallback, TrackLoadListener,
 * TrackInfoCallback and TrackInfoErrorToast serve a tap.
 */
package com.cyvinex.iucollectionalbum;

import android.content.Intent;

/**
 * Album screen 472459: its tracks come from Audio472459_PlaylistManager.
 */
public class Audio472459 extends AlbumActivity {

	String failedFileName;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoNotes;
	String infoDescription;
	boolean showingTrackInfo;

	public Audio472459() {
		super("472459", Audio472459_PlaylistManager.class);
	}

	@Override
	String getActionPrefix() {
		return Audio472459_PlaylistManager.getPrefix();
	}

	@Override
	Intent createLoadIntent(final String fileName) {
		return Audio472459_PlaylistManager.loadIntent(this, fileName);
	}

	@Override
	Playlist getCurrentPlaylist() {
		// The base class reads this after every PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast and
		// shows nothing while it is null.
		return Audio472459_PlaylistManager.getLastPlaylist();
	}

	@Override
	void setCurrentPlaylist(final Playlist playlist) {
		// expandPlaylist sets a fresh Playlist here before it asks the manager to expand.
		Audio472459_PlaylistManager.setLastPlaylist(playlist);
	}

	@Override
	boolean isLoadingOrExpanding() {
		return Audio472459_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	Runnable createInfoFallback(final AudioItem item) {
		return new TrackInfoFallback(this, item);
	}

	@Override
	ExpansionTask.ResultCallback createResultCallback(final AudioItem item) {
		return new TrackLoadListener(this, item);
	}

	@Override
	MetadataListener createMetadataListener(final AudioItem item) {
		return new TrackInfoCallback(this, item);
	}

	@Override
	Runnable createErrorTask() {
		return new TrackInfoErrorToast(this);
	}

	@Override
	String[] getInfoFields() {
		// infoTitle is the dialog title; artist, album, genre and description follow as lines, and
		// null or empty ones are dropped.
		return new String[] { infoTitle, infoArtist, infoAlbum, infoGenre, infoDescription };
	}
}
