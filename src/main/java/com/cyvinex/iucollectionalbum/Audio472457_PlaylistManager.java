/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a file with Playlist.PlaylistLoader,
 * rejects it when it is older than a maximum age, and stores the result in the static current
 * playlist. An expand builds a new playlist from four string-array resources with
 * Playlist.PlaylistExpander and can then save it; a save writes the current playlist. Each step
 * records a PlaylistStatus both in a field and in SharedPreferences, and the static query methods
 * read that status back from any ContextWrapper. A cancel Intent is acted on in onStartCommand,
 * which sets the volatile flag and the loader and expander state that onHandleIntent checks before
 * it broadcasts.
 */
package com.cyvinex.iucollectionalbum;

import static com.cyvinex.iucollectionalbum.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472457_PlaylistManager extends IntentService {

    /**
     * These request actions select the branch in onHandleIntent; ACTION_CANCEL is also caught in
     * onStartCommand before the Intent is queued.
     */
    private static final String ACTION_LOAD = "com.cyvinex.iucollectionalbum.Audio472457.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.cyvinex.iucollectionalbum.Audio472457.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.cyvinex.iucollectionalbum.Audio472457.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.cyvinex.iucollectionalbum.Audio472457.PlaylistManager.action.CANCEL";

    /**
     * Outgoing results go through LocalBroadcastManager, so only receivers in this process get
     * them; each one also carries CATEGORY_DEFAULT.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.cyvinex.iucollectionalbum.Audio472457.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.cyvinex.iucollectionalbum.Audio472457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.cyvinex.iucollectionalbum.Audio472457.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.cyvinex.iucollectionalbum.Audio472457.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.cyvinex.iucollectionalbum.Audio472457.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.cyvinex.iucollectionalbum.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.cyvinex.iucollectionalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.cyvinex.iucollectionalbum.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.cyvinex.iucollectionalbum.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.cyvinex.iucollectionalbum.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.cyvinex.iucollectionalbum.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyvinex.iucollectionalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyvinex.iucollectionalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyvinex.iucollectionalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * setStatus stores the status name under this file and key, and getStatus parses it back with
     * valueOf.
     */
    private static final String PREFERENCES_NAME = "com.cyvinex.iucollectionalbum.Audio472457.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

	/**
	 * Assigned in onCreate; every broadcast uses it.
	 */
	private LocalBroadcastManager broadcastManager;
    
    // Set when a cancel request arrives; checked before broadcasting results
    private volatile boolean cancelled;
    
    /** Holds a reference to the current playlist. */
    private static Playlist currentPlaylist;

    // Kept so that loading, saving and expanding can be cancelled.
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    
    /** Track the last known status of this service */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Builds an explicit Intent for this service. A max age of 0 turns off the staleness check,
     * because loadPlaylist applies it only when the age limit is above zero.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio472457_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
    }
    
    /**
     * Returns null when the loader is cancelled or failed, or when the file is stale, missing or
     * unreadable. A failed read gives ERROR_LOADING; in the cancelled case the status is left as
     * the caller set it (LOADING from onHandleIntent).
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {

		Playlist playlist = null;
		// The loader is put in the field before read starts, so onStartCommand and onDestroy can
		// cancel it while it reads.
		this.playlistLoader = new Playlist.PlaylistLoader();

		if (this.playlistLoader != null) {
		    try {
		    	// The time is taken before the read, so a slow read does not add to the playlist's
		    	// measured age.
		    	long currentMilliSecs = System.currentTimeMillis();
		    	this.playlistLoader.read(this, filename);

		    	if (playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
		    		if (this.playlistLoader.hasFailed()) setStatus(ERROR_LOADING);
		    		return null;
		    	}
				else {
					// Example: with a limit of 86,400,000 ms (one day) and a timestamp 90,000,000
					// ms before now, the age exceeds the limit and the result is STALE. A negative
					// age, meaning a timestamp in the future, is also STALE.
					long ageInMilliSecs = currentMilliSecs - this.playlistLoader.timestampMillis;
		    		if ((maxAgeInMilliSecs > 0) && ((ageInMilliSecs < 0) || (ageInMilliSecs > maxAgeInMilliSecs))) {
		    			setStatus(STALE);
		    			return null;
		    		}
				}

		    	// A successful load is the only path that sets FRESH and notifies AudioService;
		    	// onHandleIntent sets the current playlist itself.
		    	playlist = this.playlistLoader.getPlaylist(this);
		    	setStatus(FRESH);
		    	AudioService.onPlaylistLoaded(playlist);
		    }
		    catch (FileNotFoundException e) {
				setStatus(NOT_FOUND);
		    }
		    catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
		    }
		}

		return playlist;
    }
    
    /**
     * Reads the persisted status, so it shows the last setStatus of any service instance. It
     * returns UNKNOWN when the key was never written, and valueOf throws IllegalArgumentException
     * for a stored string that is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		// Get the value for the status in the SharedPreferences
		if ((sharedPreferences != null) && sharedPreferences.contains(KEY_STATUS)) {
		    status = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, UNKNOWN.name()));
		}

		return status;
    }
 
    /**
     * Same prefix as the action constants above.
     */
    public static String getActionPrefix() { return "com.cyvinex.iucollectionalbum.Audio472457.PlaylistManager."; }

    /**
     * The field is static, so the playlist is shared by every service instance and every caller of
     * getCurrentPlaylist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an ERROR broadcast.
     * Otherwise playlistLoader is replaced by a writer for the given playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(ERROR_SAVING);
			this.broadcastError(filename, null); 
		}
		else {
			setStatus(SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader == null) return;
			
			try {
				// On success the status becomes SAVED and PLAYLIST_SAVED carries the filename; an
				// IOException gives ERROR_SAVING and an ERROR broadcast instead.
				playlistLoader.write(this, filename);
				setStatus(SAVED);
				
				Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction(ACTION_PLAYLIST_SAVED);
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(playlistSavedIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_SAVING);
				this.broadcastError(filename, null);
			} 
		}
    }
    
    /**
     * The field is updated first and then committed synchronously, so getStatus sees the new value
     * once this returns. broadcastError reads this field, which is why each caller sets the status
     * before broadcasting an error.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences sharedPreference = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	    if (sharedPreference != null) {
			// Synchronously save the status in SharedPreferences
			SharedPreferences.Editor editor = sharedPreference.edit();
			if (editor != null) {
			    editor.putString(KEY_STATUS, status.name());
			    editor.commit();
			}
	    }
    }
    
    /**
     * The status name is always attached; the filename and playlist id are added only when they
     * are non-null.
     */
    private void broadcastError(String filename, String playlistID) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, this.status.name());
		
		if (filename != null) {
	    	errorIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistID != null) {
	    	errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		this.broadcastManager.sendBroadcast(errorIntent);
    } 

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == EXPANDING;
    }
    
    /**
     * Only LOADING and EXPANDING count here; SAVING does not.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == LOADING || status == EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == SAVING || status == EXPANDING);
    }
    
    /**
     * Creates the service; the name is used for its worker thread.
     */
    public Audio472457_PlaylistManager() {
    	// The name is given to the worker thread that runs onHandleIntent.
    	super("Audio472457_PlaylistManager");
    }
    
    /**
     * Called when the service is being created.
     */
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Must be set before onHandleIntent runs, because every result broadcast uses it.
    	this.broadcastManager = LocalBroadcastManager.getInstance(this);
    } 

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.
     * Used to cancel any loading or expansion that is in progress.
     */
    @Override
    public void onDestroy() {
		// Cancel any loading or expansion still in progress.
		if (this.status != SAVING) {
		    // The loader is cancelled only when the status is not SAVING, so a write in progress
		    // is left to finish. The expander below is cancelled whatever the status.
		    if (this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
		    	this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    }
		}
	
		if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
	    	this.playlistExpander.cancel();
		}
		
		super.onDestroy();
    }

    /**
     * Handles load, expand and save requests on the worker thread, one Intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

		if (intent != null) {
		    final String action = intent.getAction();
	
		    if (ACTION_LOAD.equals(action)) {
		    	// LOADING is stored before the filename is checked, so isLoadingOrExpanding
		    	// reports true for the whole request.
		    	setStatus(LOADING);
		    	final String filename = intent.getStringExtra(EXTRA_FILENAME);

		    	// see if we have a maximum age for the playlist
		    	final long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
	
		    	if (filename == null || "".equals(filename)) {
		    		setStatus(ERROR_LOADING); 
		    		this.broadcastError(filename, null);
		    	}
		    	else {
		    		// Returns null for a stale, missing, failed or cancelled load. The cancel
		    		// check below runs first, so a cancel replaces any of those statuses with
		    		// CANCELLED_LOADING.
		    		Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);

		    		// Don't broadcast if we've cancelled the loading or expansion of the playlist
		    		if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled())
		    				|| (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
		    			// A cancel also turns a successful load into CANCELLED_LOADING, and the
		    			// playlist is then not stored.
		    			setStatus(CANCELLED_LOADING);
						this.broadcastError(filename, null);
		    		} 
		    		else {
		    			if (playlist != null) {
		    				if (playlist != null) {
		    					Intent broadcastIntent = new Intent();		    
		    					broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
		    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    					// The current playlist is replaced only after a successful load;
		    					// any other outcome leaves the previous one in place.
		    					Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
		    					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		    					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    					this.broadcastManager.sendBroadcast(broadcastIntent);
		    				}
		    			}
		    			else {
    						// The status extra carries STALE, NOT_FOUND or ERROR_LOADING as set by
    						// loadPlaylist.
    						Intent playlistNotLoadedIntent = new Intent();
    						playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
    						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    						// Carries STALE, NOT_FOUND or ERROR_LOADING so receivers can tell why
    						// nothing was loaded.
    						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
    						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		    				this.broadcastManager.sendBroadcast(playlistNotLoadedIntent);
		    			}
		    		}
		    	}
		    }
		    else if (ACTION_EXPAND.equals(action)) {
		    	setStatus(EXPANDING);
		    	// Expands the playlist from the last load or expand; with none, the request ends
		    	// in ERROR_EXPANDING with an ERROR broadcast that carries only the status.
		    	final Playlist playlist = Audio472457_PlaylistManager.currentPlaylist;
		    	if (playlist != null) {
		    		final String playlistId = playlist.id;
			    	// A missing resource id defaults to 0, and getStringArray then throws
			    	// Resources.NotFoundException, so callers must supply all four ids.
			    	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			    	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			    	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			    	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);	
			    	final String filename =  intent.getStringExtra(EXTRA_FILENAME);
			    	// An empty filename turns off saving after the expansion. A null filename with
			    	// the flag set still reaches savePlaylist, which reports ERROR_SAVING.
			    	final boolean saveAfterExpanding = (("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			    	Playlist expandedPlaylist = null;
			    	
			    	// Don't bother expanding the playlist if we've already cancelled it
		   			if (this.cancelled) {
		   				// A cancel that arrives before this point skips the expansion entirely.
		   				setStatus(CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
		    		}
		   			else if (playlist != null) {
		   				Resources resources = this.getResources();
		   				if (resources != null) {
				    		// The expander is stored in the field before expand runs so that
				    		// onStartCommand can cancel it. It takes the description, genre,
				    		// artist and artwork from the current playlist.
				    		this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
				    		if (this.playlistExpander != null) {
				    			String[]	files			= resources.getStringArray(filesResId);
				    			String[]	titles			= resources.getStringArray(titlesResId);
				    			String[]	descriptions	= resources.getStringArray(descriptionsResId);
				    			String[]	trackTypes		= resources.getStringArray(trackTypesResId);

				    			this.playlistExpander.description = playlist.description;
				    			this.playlistExpander.genre = playlist.genre;
				    			this.playlistExpander.artist = playlist.artist;
				    			this.playlistExpander.artwork = playlist.artwork;
				    			expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
				    		}
		   				}
		    		}

		   			// This is checked after expand returns, so a cancel during expansion discards
		   			// the result and leaves the current playlist unchanged.
		   			if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
		   				setStatus(CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
		    		}
		   			else {
			    		if (expandedPlaylist != null) {
			    			// EXPANDED is set before the broadcast; if a save follows,
			    			// savePlaylist then moves the status to SAVING and then to SAVED or
			    			// ERROR_SAVING.
			    			setStatus(EXPANDED);
			    			AudioService.onPlaylistExpanded(playlist);
			    			if (expandedPlaylist != null) {
			    				Intent broadcastIntent = new Intent();
			    				broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    				// The expanded playlist becomes the current one, so a later
			    				// ACTION_SAVE writes it.
			    				Audio472457_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
			    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			    				this.broadcastManager.sendBroadcast(broadcastIntent);
			    			}
			    			
			    			if (saveAfterExpanding)
			    				this.savePlaylist(expandedPlaylist, filename);
			    				
			    		}
			    		else {
			    			setStatus(ERROR_EXPANDING);
			    			this.broadcastError(null, playlistId);
			    		}
		    		}
		    	}
		    	else {
		    			setStatus(ERROR_EXPANDING);
			    		this.broadcastError(null, null);
		    	}
		    }
		    
		    else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and again inside savePlaylist; a null current playlist ends
				// in ERROR_SAVING.
				setStatus(SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);				
				savePlaylist(Audio472457_PlaylistManager.currentPlaylist, filename);
		    }
	
		    else if (ACTION_CANCEL.equals(action)) {
				// This is handled in onStartCommand so that we can respond immediately
		    }
		}
    }
    
    /**
     * Called by the system every time a client explicitly starts the service by calling startService(Intent).
     * 
     * A cancel request is handled here immediately; every Intent is then passed on to the superclass,
     * which queues it for onHandleIntent().
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
		    final String action = intent.getAction();
		    if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread while onHandleIntent may be busy on the worker thread,
				// which is why these fields are volatile.
				this.cancelled = true;

				if (this.playlistLoader != null) {
				    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (this.playlistExpander != null) {
				    this.playlistExpander.cancel();
				}
				
				// stopSelf leads to onDestroy, which cancels the loader or expander again if it is
				// still pending or running.
				this.stopSelf();
		    }
		}
	
		// Every Intent, a cancel included, goes to the superclass, which queues it for
		// onHandleIntent; the cancel branch there does nothing.
		return super.onStartCommand(intent, flags, startId);
    }
}
