/*
 * Runs an album screen's track list and its track info dialog. onCreate listens for the playlist
 * manager's broadcasts and asks it to load the screen's playlist file. A failed load makes the
 * receiver ask for the playlist to be built from resource arrays, and either success fills the
 * list. A tap opens progress dialog 3, posts the subclass's fallback on the handler and starts an
 * ExpansionTask. The fallback or the metadata listener then fills the subclass's fields and shows
 * dialog 2, whose text prepareInfoDialog leaves for onCreateDialog.
 */
package com.cyvinex.iucollectionalbum;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * What the six album screens share: the track list from the screen's playlist manager, and the
 * track info shown in dialog 2 after a track is tapped. Each screen names its own fields and
 * helper classes, and says which manager it uses.
 */
abstract class AlbumActivity extends ListActivity {

	/** How long a track's metadata may take before the fallback shows the info without it. */
	static final long INFO_TIMEOUT_MILLIS = 5000;

	/**
	 * Names the playlist file, so "471013" gives "471013.playlist", and is passed to the Playlist
	 * that expandPlaylist creates.
	 */
	private final String playlistId;
	private final Class<?> managerClass;
	/**
	 * Built with the activity, so it posts to the UI thread's looper and the fallback runs there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Null until the first showTracks; indexed by list position because the adapter gets the
	 * titles in the same order.
	 */
	private List<AudioItem> tracks;
	private ArrayAdapter<String> adapter;
	private Runnable infoFallback;
	private ExpansionTask expansionTask;
	private String infoDialogTitle;
	private String infoDialogMessage;

	/**
	 * The filter admits only the three playlist broadcasts, so any action not ending in
	 * PLAYLIST_NOT_LOADED is LOADED or EXPANDED, and both mean the playlist is ready to show.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED"))
				expandPlaylist();
			else
				showTracks();
		}
	};

	AlbumActivity(final String playlistId, final Class<?> managerClass) {
		this.playlistId = playlistId;
		this.managerClass = managerClass;
	}

	/** The manager's prefix of its actions and broadcasts. */
	abstract String getActionPrefix();

	abstract Intent createLoadIntent(String fileName);

	abstract Playlist getCurrentPlaylist();

	abstract void setCurrentPlaylist(Playlist playlist);

	abstract boolean isLoadingOrExpanding();

	abstract Runnable createInfoFallback(AudioItem item);

	abstract ExpansionTask.ResultCallback createResultCallback(AudioItem item);

	abstract MetadataListener createMetadataListener(AudioItem item);

	abstract Runnable createErrorTask();

	/** Dialog 2's title, then the lines of its message (empty ones are left out). */
	abstract String[] getInfoFields();

	private String getPlaylistFileName() {
		return playlistId + ".playlist";
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		setListAdapter(adapter);
		// CATEGORY_DEFAULT is listed so that broadcasts carrying that category still match the
		// filter.
		final IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		// Registered before the load starts, so the manager's reply cannot arrive before the
		// receiver is listening.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		startService(createLoadIntent(getPlaylistFileName()));
	}

	@Override
	protected void onDestroy() {
		// The receiver goes first so that no late broadcast calls into a destroyed activity, and
		// the pending fallback is removed so it cannot open a dialog afterwards.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		if (isLoadingOrExpanding())
			startService(new Intent(getActionPrefix() + "action.CANCEL", null, this, managerClass));
		removeInfoFallback();
		if (expansionTask != null)
			expansionTask.cancel(false);
		super.onDestroy();
	}

	/** A first run, or a file that can't be read: the playlist is made from the arrays and saved. */
	private void expandPlaylist() {
		setCurrentPlaylist(new Playlist(playlistId, getTitle().toString()));
		final Intent intent = new Intent(getActionPrefix() + "action.EXPAND", null, this, managerClass);
		intent.putExtra("com.cyvinex.iucollectionalbum.PlaylistManager.extra.FILES_RES_ID", R.array.track_files);
		intent.putExtra("com.cyvinex.iucollectionalbum.PlaylistManager.extra.TITLES_RES_ID", R.array.track_titles);
		intent.putExtra("com.cyvinex.iucollectionalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.track_descriptions);
		intent.putExtra("com.cyvinex.iucollectionalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.track_types);
		intent.putExtra("com.cyvinex.iucollectionalbum.PlaylistManager.extra.FILENAME", getPlaylistFileName());
		intent.putExtra("com.cyvinex.iucollectionalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	private void showTracks() {
		final Playlist playlist = getCurrentPlaylist();
		if (playlist == null)
			return;
		tracks = playlist.tracks;
		adapter.clear();
		for (final AudioItem item : tracks)
			adapter.add(item.title);
	}

	@Override
	protected void onListItemClick(final ListView list, final View view, final int position, final long id) {
		final AudioItem item = tracks.get(position);
		showDialog(3);
		infoFallback = createInfoFallback(item);
		// Fires only if nothing removes it within 5000 ms; the metadata listener and the error
		// path both remove it.
		handler.postDelayed(infoFallback, INFO_TIMEOUT_MILLIS);
		expansionTask = new ExpansionTask(this, item, createResultCallback(item));
		expansionTask.execute();
	}

	/** A result goes to the screen's MetadataListener; none means the info could not be had. */
	void handleExpansionResult(final AudioItem item, final ExpansionResult result) {
		// A non-null result is passed on even when its trackInfo is null; the shown listeners then
		// blank artist, album and genre.
		if (result != null) {
			createMetadataListener(item).onTrackInfo(result.trackInfo);
		} else {
			// Removed so the fallback cannot open dialog 2 after the error toast; runOnUiThread
			// runs the task at once on the UI thread or posts it there otherwise.
			removeInfoFallback();
			runOnUiThread(createErrorTask());
		}
	}

	/** Takes the pending fallback off the handler. */
	void removeInfoFallback() {
		if (infoFallback != null) {
			handler.removeCallbacks(infoFallback);
			infoFallback = null;
		}
	}

	/** Prepares dialog 2's content from the info fields just set. */
	void prepareInfoDialog() {
		final String[] fields = getInfoFields();
		final StringBuilder message = new StringBuilder();
		// Starts at 1 because fields[0] is the title; for {"Song", "", "Pop", null, "Live"} the
		// message is "Pop", a line break, then "Live".
		for (int i = 1; i < fields.length; i++) {
			if (fields[i] != null && fields[i].length() > 0)
				message.append(message.length() > 0 ? "\n" : "").append(fields[i]);
		}
		infoDialogTitle = fields[0];
		infoDialogMessage = message.toString();
	}

	/** Resets dialog 2, so that showDialog(2) builds it afresh. */
	void resetInfoDialog() {
		// Managed dialogs are built once by onCreateDialog and then reused, so without this dialog
		// 2 would keep the previous track's title and message.
		removeDialog(2);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		if (id == 2) {
			return new AlertDialog.Builder(this)
					.setTitle(infoDialogTitle)
					.setMessage(infoDialogMessage)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		} else if (id == 3) {
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			return dialog;
		}
		return super.onCreateDialog(id);
	}
}
