/*
 * Runs playlist loading, expansion and saving as queued background work and reports each outcome
 * through local broadcasts. A LOAD reads a playlist file and checks its age. An EXPAND builds a
 * larger playlist from string-array resources around the last loaded one. A SAVE writes the last
 * playlist to a file. The latest result is kept in a static field that these steps share, so
 * EXPAND and SAVE rely on an earlier LOAD or EXPAND having set it; the status is mirrored into
 * shared preferences for polling, and a CANCEL is acted on at once, ahead of the queue.
 */
package com.cyvinex.iucollectionalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472459_PlaylistManager extends IntentService {
	/**
	 * Set in onCreate, which the framework runs before any intent is handled; every result and
	 * error goes out through it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Written on the worker thread through setStatus and read by onDestroy on the main thread,
	 * hence volatile; broadcastError reports its current value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by onStartCommand when a CANCEL arrives, and checked by the worker
	 * thread between steps.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The loader currently reading or writing; replaced on each load and save so that cancellation
	 * and onDestroy reach the active one.
	 */
	private volatile Playlist.PlaylistLoader store;
	/**
	 * The expander of the current EXPAND, kept so that a cancel can stop it mid-run.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Result of the last successful load or expansion, static so it outlives this service
	 * instance; EXPAND and SAVE start from it.
	 */
	private static Playlist lastPlaylist;
	
	private static final String PREFS = "com.cyvinex.iucollectionalbum." + 
			"Audio472459.PlaylistManager";
	/**
	 * Key under which setStatus stores the constant's name; readStatus parses it back with
	 * valueOf.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	private static final String PM_ACTION_LOAD = "com.cyvinex.iucollectionalbum." + 
			"Audio472459.PlaylistManager.action.LOAD";
	private static final String PM_ACTION_EXPAND = "com.cyvinex.iucollectionalbum." + 
			"Audio472459.PlaylistManager.action.EXPAND";
	private static final String PM_ACTION_CANCEL = "com.cyvinex.iucollectionalbum." + 
			"Audio472459.PlaylistManager.action.CANCEL";
	private static final String PM_ACTION_SAVE = "com.cyvinex.iucollectionalbum." + 
			"Audio472459.PlaylistManager.action.SAVE";
	
	private static final String EXTRA_FILENAME = "com.cyvinex.iucollectionalbum." + 
			"PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.cyvinex.iucollectionalbum." + 
			"PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.cyvinex.iucollectionalbum." + 
			"PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.cyvinex.iucollectionalbum." + 
			"PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyvinex.iucollectionalbum." + 
			"PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyvinex.iucollectionalbum." + 
			"PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyvinex.iucollectionalbum." + 
			"PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String PM_ERROR = "com.cyvinex.iucollectionalbum." + 
			"Audio472459.PlaylistManager.broadcast.ERROR";
	private static final String PM_PLAYLIST_LOADED = "com.cyvinex.iucollectionalbum." + 
			"Audio472459.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PM_PLAYLIST_NOT_LOADED = "com.cyvinex.iucollectionalbum." + 
			"Audio472459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PM_PLAYLIST_EXPANDED = "com.cyvinex.iucollectionalbum." + 
			"Audio472459.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PM_PLAYLIST_SAVED = "com.cyvinex.iucollectionalbum." + 
			"Audio472459.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String EXTRA_STATUS = "com.cyvinex.iucollectionalbum." + 
			"PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.cyvinex.iucollectionalbum." + 
			"PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Used only when a LOAD intent lacks the max-age extra: 24 × 60 × 60 × 1000 = 86,400,000 ms,
	 * one day.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * Returns the shared start of the action and broadcast names above; the extra keys use a
	 * shorter prefix without the class part and do not begin with it.
	 */
	public static String getPrefix() {
		return "com.cyvinex.iucollectionalbum.Audio472459.PlaylistManager.";
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Falls back to UNKNOWN when nothing has been stored yet, for example before the first
		// intent is handled.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, 
				Context.MODE_PRIVATE);
		
		if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
			// The stored text is written by setStatus as a constant's name, so valueOf finds a
			// match.
			status = PlaylistStatus.valueOf(
					prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * These helpers read the persisted status, so they reflect the worker's progress even when
	 * called from another component.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		return ((status == PlaylistStatus.LOADING) || 
				(status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		
		return ((status == PlaylistStatus.SAVING) || 
				(status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Builds an explicit intent for this service; starting the service with it queues the load
	 * behind any earlier intents.
	 */
	static Intent loadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(PM_ACTION_LOAD, null, context, 
				Audio472459_PlaylistManager.class);
		
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		
		//A max age of 0 disables the staleness check:
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return loadIntent;
	}
	
	public Audio472459_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio472459_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		//Make sure the PlaylistLoader isn't active when this service stops, 
		//forcing it to cancel unless it is saving:
		if ((status != PlaylistStatus.SAVING) && (store != null) && 
				((store.isPending() || store.isRunning()))) {
			// Sets the loader's state field directly, the same way onStartCommand cancels it.
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((expander != null) && ((expander.isPending() || expander.isRunning()))) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override 
	protected void onHandleIntent(Intent intent) {
		// IntentService handles queued intents one at a time on a worker thread, so these branches
		// never overlap.
		if (intent != null) {
			final String action = intent.getAction();
			
			if (PM_ACTION_LOAD.equals(action)) {
				// LOADING is set first so that isLoadingOrExpanding reports true for the whole
				// read.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						DEFAULT_MAX_AGE_MILLISECS);
				
				Playlist lastPlaylist = null;
				
				// An empty or absent name fails at once; broadcastError sends the status just set,
				// ERROR_LOADING.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
				else {
					// This local shadows the static field; the static is updated below only once
					// the load succeeds and was not cancelled.
					lastPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					
					// A cancel overrides whatever status loadPlaylist left, so a cancelled read
					// reports CANCELLED_LOADING even if it also failed.
					if (cancelled || 
							((store != null) && (store.isCancelled())) || 
							((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					}
					else if (lastPlaylist == null) {
						// The status set by loadPlaylist, such as STALE or NOT_FOUND, goes out
						// with the file name so receivers can tell why nothing loaded.
						Intent loadResultIntent = new Intent();
						
						loadResultIntent.setAction(PM_PLAYLIST_NOT_LOADED);
						loadResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						loadResultIntent.putExtra(EXTRA_STATUS, status.name());
						loadResultIntent.putExtra(EXTRA_FILENAME, filename);
						
						broadcaster.sendBroadcast(loadResultIntent);
					}
					else {
						if (lastPlaylist != null) {
							Intent loadResultIntent = new Intent();
							
							loadResultIntent.setAction(PM_PLAYLIST_LOADED);
							loadResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Stored before broadcasting, so a receiver that calls getLastPlaylist
							// already gets this playlist.
							setLastPlaylist(lastPlaylist);
							
							loadResultIntent.putExtra(EXTRA_FILENAME, filename);
							loadResultIntent.putExtra(EXTRA_PLAYLIST_ID, 
									lastPlaylist.id);
							
							broadcaster.sendBroadcast(loadResultIntent);
						}
					}
				}
			}
			else if (PM_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// EXPAND works on the last loaded playlist; without one, it falls to the error
				// branch at the end.
				final Playlist preExpandedPlaylist = getLastPlaylist();
				
				Playlist expandedPlaylist = null;
				
				String playlistId = null;
				
				if (preExpandedPlaylist != null) {
					playlistId = preExpandedPlaylist.id;
					
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 
							0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 
							0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					final boolean saveAfterExpanding = ((!"".equals(filename)) && 
							(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
					
					// Catches a cancel that arrived while this intent waited in the queue, before
					// any resource is read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, preExpandedPlaylist.id);
						
						return;
					}
					else if (preExpandedPlaylist != null) {
						final Resources resources = getResources();
						
						if (resources != null) {
							// Copies id, name, description, genre, artist and artwork, so
							// the album details carry over to the expanded playlist.
							expander = new Playlist.PlaylistExpander(preExpandedPlaylist.id, 
									preExpandedPlaylist.name);
							
							if (expander != null) {
								// Passed to expand in the order files, titles, descriptions, track
								// types.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(
										descriptionsResId);
								String[] trackTypes = resources.getStringArray(
										trackTypesResId);
								
								// Album details beyond id and name are copied onto the expander
								// field by field before expanding.
								expander.description = preExpandedPlaylist.description;
								expander.genre = preExpandedPlaylist.genre;
								expander.artist = preExpandedPlaylist.artist;
								expander.artwork = preExpandedPlaylist.artwork;
								
								expandedPlaylist = expander.expand(files, titles, 
										descriptions, trackTypes).getPlaylist();
							}
						}
					}
					
					// A cancel during expand wins over its result, even when a playlist was
					// produced.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistId);
						
						return;
					}
					
					// Null here when getResources returned null or expand produced no playlist.
					if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, playlistId);
						
						return;
					}
					else {
						// EXPANDED is set and AudioService notified before the broadcast;
						// AudioService receives the playlist as it was before expansion.
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(preExpandedPlaylist);
						
						if (expandedPlaylist != null) {
							Intent expansionResultIntent = new Intent();
							
							expansionResultIntent.setAction(PM_PLAYLIST_EXPANDED);
							expansionResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Replaces the shared last playlist before broadcasting, so a later
							// SAVE writes the expanded one.
							setLastPlaylist(expandedPlaylist);
							
							expansionResultIntent.putExtra(EXTRA_PLAYLIST_ID, 
									expandedPlaylist.id);
							
							broadcaster.sendBroadcast(expansionResultIntent);
						}
						
						// Saving runs on this same worker thread after the broadcast, moving the
						// status on to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
				else {
					// With no prior playlist, the error carries neither a file name nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, (String)null);
				}
			}
			else if (PM_ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Writes whatever the last load or expansion left in the static field; with none,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(getLastPlaylist(), filename);
			}
			else if (PM_ACTION_CANCEL.equals(action)) {
				//Cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent joins the queue, so a CANCEL
		// takes effect while a long load or expansion is still running on the worker.
		if ((intent != null) && (PM_ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			
			if (store != null) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			// The CANCEL intent is still handed to super below, where it is queued and then
			// ignored by onHandleIntent.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Reads the playlist file named in the LOAD action. Returns null when cancelled, failed,
	 * stale or not found, and the status tells which.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		// Replacing the field lets onStartCommand and onDestroy cancel this read.
		store = new Playlist.PlaylistLoader();
		
		if (store != null) {
			try {
				// The time is taken before the read, so a slow read does not add to the measured
				// age.
				long fileTimeMillisecs = System.currentTimeMillis();
				
				store.read(this, filename);
				
				// A plain cancel leaves the status at LOADING; onHandleIntent then sees
				// store.isCancelled and sets CANCELLED_LOADING.
				if ((store.isCancelled()) || (store.hasFailed())) {
					if (store.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				
				// The file's age: with now at 1,000,000 and a timestamp of 900,000, the age is
				// 100,000 ms, within the default one day, so the playlist is FRESH.
				fileTimeMillisecs = fileTimeMillisecs - store.timestampMillis;
				
				// A negative age, from a timestamp later than now, counts as STALE unless the
				// check is turned off.
				if ((maxAgeMillisecs <= 0) || (
						(fileTimeMillisecs >= 0) && (fileTimeMillisecs <= maxAgeMillisecs))) {
					playlist = store.getPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// to give NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlistToSave, String filename) {
		boolean success = false;
		
		// A null playlist or a null or empty name skips the write and falls through to
		// ERROR_SAVING below.
		if ((playlistToSave != null) && (filename != null) && 
				(!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			
			// The new loader becomes the shared store; the status is SAVING by now, which keeps
			// onDestroy from cancelling the write.
			store = new Playlist.PlaylistLoader(playlistToSave);
			
			if (store != null) {
				try {
					store.write(this, filename);
					
					// Set only after write returns, so any IOException leaves it false.
					success = true;
					
					setStatus(PlaylistStatus.SAVED);
					
					Intent saveResultIntent = new Intent();
					
					saveResultIntent.setAction(PM_PLAYLIST_SAVED);
					saveResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					saveResultIntent.putExtra(EXTRA_FILENAME, filename);
					
					broadcaster.sendBroadcast(saveResultIntent);
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			// The error carries the name when it is not null, so a receiver can match it to its
			// request.
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// commit writes synchronously on this worker thread, so readStatus in another component
		// sees the new status as soon as this returns.
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				
				editor.commit();
			}
		}
	}
	
	/**
	 * Reports the status field as it stands, so callers set the failure status first; null
	 * arguments are left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		
		error.setAction(PM_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		
		error.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(error);
	}
}
