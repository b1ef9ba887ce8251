/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It records each step's status in private shared preferences and reports outcomes through local
 * broadcasts. onHandleIntent dispatches on the action: LOAD reads a file through a PlaylistLoader
 * and can reject an out-of-date snapshot, EXPAND builds a new playlist from four string-array
 * resources using the metadata of the static loadedPlaylist, and SAVE writes loadedPlaylist
 * through a loader. A successful load or expand replaces loadedPlaylist, so EXPAND and SAVE rely
 * on an earlier LOAD, expand or setLoadedPlaylist call. CANCEL is handled in onStartCommand on the
 * main thread by setting volatile flags and states that the worker checks.
 */
package com.cyvinex.iucollectionalbum;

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

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 * This service requires an Intent's Action plus its Intent extras.
 *  <p> Actions accepted:
 *              	  LOAD
 *    				  EXPAND
 *    				  SAVE
 *    				  CANCEL
 *  <p> The current status is saved to shared prefs.
 */
public class Audio472461_PlaylistManager extends IntentService {
    
	/**
	 * Common leading part of the ACTION_ and BROADCAST_ strings below; the EXTRA_ keys use a
	 * different prefix and do not start with it.
	 */
	public static String getActionPrefix() {
		return "com.cyvinex.iucollectionalbum.Audio472461.PlaylistManager.";
	}
	
	/**
	 * Set in onCreate and used by every broadcast method, so broadcasts only work once onCreate
	 * has run, which the service lifecycle guarantees before onHandleIntent.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The string is the name IntentService gives its worker thread.
	 */
	public Audio472461_PlaylistManager() {
        super("Audio472461_PlaylistManager");
    }

    /**
     * Builds an Intent that starts this service with action LOAD for the given file.
     * The max age is 0, so a snapshot of any age is accepted.
     *
     * @see IntentService
     */
    static Intent buildLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472461_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // maxAge is 0 because loadPlaylist only checks age when maxAge > 0, so this turns the
        // check off; without this extra onHandleIntent would default to one day.
        intent.putExtra(EXTRA_MAXAGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Reads the playlist from the given file. Returns null if reading was cancelled or failed,
     * or if maxAge is positive and the snapshot is older than maxAge millisecs.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
   
    	Playlist playlist = null;

    	// Kept in a field rather than a local so that CANCEL in onStartCommand and onDestroy, on
    	// the main thread, can reach the loader that is reading.
    	loader = new Playlist.PlaylistLoader();

    	if (loader != null) {
	        try {
	        	// Taken before the read, so a snapshot's age is measured against the moment
	        	// loading started.
	        	long now = System.currentTimeMillis();
	        	
	        	loader.read(this,filename);
	        	
	        	// A failed read gives ERROR_LOADING; after a cancel the status is left as the
	        	// caller set it. onHandleIntent then reports cancelled or not loaded.
	        	if (loader.isCancelled() || loader.hasFailed()) {
	        		if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
	        		return null;
	        	}
	        	
        		// Example with maxAge one day (86,400,000 ms) and now = 1,000,000,000,000: a
        		// timestamp below 999,913,600,000 is too old and one above now is in the future,
        		// and both count as STALE.
        		if ((maxAge > 0L) && ((loader.timestampMillis < now - maxAge)||(now < loader.timestampMillis))) {
        			
        			setStatus(PlaylistStatus.STALE);
        			
        			return null;
        		}
	        	
	        	playlist = loader.getPlaylist(this);
	        	
	        	// FRESH is stored before AudioService is told, so anything it does already sees
	        	// the new status.
	        	setStatus(PlaylistStatus.FRESH);
	        	
	        	AudioService.onPlaylistLoaded(playlist);

	        } 
	        catch (FileNotFoundException e) {
	        	// FileNotFoundException is a subclass of IOException and must be caught first, or
	        	// a missing file would be reported as ERROR_LOADING instead of NOT_FOUND.
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch (IOException e) {
	            e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
    	}

        // Still null after any exception, after a stale snapshot or a failed or cancelled read.
        return playlist;
    }
    
	/**
	 * Shared by loading and saving: savePlaylist replaces it with a writing loader. It is volatile
	 * because the worker thread writes it and onStartCommand and onDestroy read it on the main
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

    /**
     * Volatile for the same reason as loader: CANCEL and onDestroy call cancel() on it from the
     * main thread while expand runs on the worker.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Only ever set to true, by CANCEL in onStartCommand; LOAD checks it after loading and EXPAND
     * before expanding.
     */
    private volatile boolean cancelled;
	/**
	 * Mirrors the last value setStatus wrote to preferences; it is sent as EXTRA_STATUS in error
	 * and not-loaded broadcasts and guards onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Lets callers outside the service see progress by reading the value setStatus commits; it
	 * gives UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		
    	PlaylistStatus status = PlaylistStatus.UNKNOWN; 

		SharedPreferences sharedPrefs = 
    			wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
			
		  	String statusName = sharedPrefs.getString(
					PREF_STATUS, PlaylistStatus.UNKNOWN.name());
		  	// Enum.valueOf throws IllegalArgumentException if the stored name matches no
		  	// PlaylistStatus constant.
		  	status = PlaylistStatus.valueOf(statusName);
	  	}
	
		return status;
	}
    
    /**
     * Static, so it outlives each service instance and is shared with callers; EXPAND and SAVE
     * read it, and the loaded and expanded broadcasts replace it.
     */
    private static Playlist loadedPlaylist;
	
    static void setLoadedPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }

    static boolean isLoading(ContextWrapper wrapper) {
    	
    	PlaylistStatus status = readStatus(wrapper);
    	
    	// EXPANDING counts as loading as well, so this is true during both phases.
    	return ((status == PlaylistStatus.LOADING)||(status == PlaylistStatus.EXPANDING));
    }
  	   
    static boolean isExpanding(ContextWrapper wrapper) {
    	
    	PlaylistStatus status = readStatus(wrapper);
    	
    	return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper wrapper) {
    	
    	PlaylistStatus status = readStatus(wrapper);
    	
    	// EXPANDING also counts as saving here, since an expand may end with a save.
    	return ((status == PlaylistStatus.SAVING)||(status == PlaylistStatus.EXPANDING));
    }

    /* Handles CANCEL at once: marks the service cancelled, stops the running
     * loader and expander, and stops the service.
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
   @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	// This runs on the main thread while onHandleIntent may be busy on the worker, which is
    	// why cancelling is done here and not in the queued intent.
    	if (intent != null) {
    		
    		String action = intent.getAction();

			if (Audio472461_PlaylistManager.ACTION_CANCEL.equals(action)) {

				cancelled = true;

				// Setting the state directly makes the loader report isCancelled, which
				// loadPlaylist and the LOAD branch check once read returns.
				if (loader != null) {
					/* Quick cancel */
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				} 
				
				if (expander != null) {
					/* Quick cancel */
					expander.cancel();
				}
			
				this.stopSelf();
			} 
    	}
    	
        // The CANCEL intent is still handed to super and queued; its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    public static final String ACTION_LOAD =
            "com.cyvinex.iucollectionalbum.Audio472461.PlaylistManager.action.LOAD";

    public static final String ACTION_EXPAND =
            "com.cyvinex.iucollectionalbum.Audio472461.PlaylistManager.action.EXPAND";

    public static final String ACTION_SAVE =
            "com.cyvinex.iucollectionalbum.Audio472461.PlaylistManager.action.SAVE";

    public static final String ACTION_CANCEL =
            "com.cyvinex.iucollectionalbum.Audio472461.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_ERROR =
            "com.cyvinex.iucollectionalbum.Audio472461.PlaylistManager.broadcast.ERROR";

    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.cyvinex.iucollectionalbum.Audio472461.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.cyvinex.iucollectionalbum.Audio472461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.cyvinex.iucollectionalbum.Audio472461.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.cyvinex.iucollectionalbum.Audio472461.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String PREFS_NAME = "com.cyvinex.iucollectionalbum.Audio472461.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";
    
    public static final String EXTRA_FILENAME =
            "com.cyvinex.iucollectionalbum.PlaylistManager.extra.FILENAME";
    
    public static final String EXTRA_MAXAGE_MILLISECS =
            "com.cyvinex.iucollectionalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID =
            "com.cyvinex.iucollectionalbum.PlaylistManager.extra.FILES_RES_ID";
  
    public static final String EXTRA_TITLES_RES_ID =
            "com.cyvinex.iucollectionalbum.PlaylistManager.extra.TITLES_RES_ID";
   
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.cyvinex.iucollectionalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.cyvinex.iucollectionalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    public static final String EXTRA_PLAYLIST_ID =
            "com.cyvinex.iucollectionalbum.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_STATUS =
            "com.cyvinex.iucollectionalbum.PlaylistManager.extra.STATUS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.cyvinex.iucollectionalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /* <p> Actions accepted:
     *              	  LOAD
     *    				  EXPAND
     *    				  SAVE
     *    				  CANCEL
     * @param intent with an Action indicating Load, Expand, Save, etc. and the Extras to do so.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	
        if (intent != null) {
        	
        	Resources resources = null;
        	
            final String action = intent.getAction();
            if (Audio472461_PlaylistManager.ACTION_LOAD.equals(action)) {
            	
            	// Stored before the filename check, so a bad request moves from LOADING to
            	// ERROR_LOADING.
            	setStatus(PlaylistStatus.LOADING);
            	
                final String filename = intent.getStringExtra(Audio472461_PlaylistManager.EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(Audio472461_PlaylistManager.EXTRA_MAXAGE_MILLISECS,DateUtils.DAY_IN_MILLIS);
                
                // A missing or empty filename is an error before any loader is made, so the loader
                // field keeps whatever value it had.
                if (filename == null || "".equals(filename)) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        		return;
	        	}

                Playlist pl = this.loadPlaylist(filename, maxAge);
                
                // A cancel that lands while loadPlaylist runs wins even when a playlist was read:
                // the result is dropped and CANCELLED_LOADING is reported instead.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
	            	if (pl != null) {
	            				            		
	            		broadcastPlaylistLoaded(filename, pl);
	            	}
	            	else {
	            		// The broadcast carries whatever status loadPlaylist left, such as
	            		// NOT_FOUND, STALE or ERROR_LOADING.
	            		broadcastPlaylistNotLoaded(action, filename);
	            	}
            	}
                else {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            	}
            	
            } else if (Audio472461_PlaylistManager.ACTION_EXPAND.equals(action)) {

            	setStatus(PlaylistStatus.EXPANDING);

            	// EXPAND works on the static loadedPlaylist and not on a file, so a LOAD must have
            	// succeeded first.
            	Playlist pl = loadedPlaylist;

            	if (pl == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}

				// Kept apart so the error broadcasts below can name the playlist.
				String plid = pl.id;
			
				// A missing resource extra leaves 0, which is not a valid resource id, so
				// getStringArray below fails for it.
				int filesResId = intent.getIntExtra(
                		Audio472461_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                
                int titlesResId = intent.getIntExtra(
                		Audio472461_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                
                int descriptionsResId = intent.getIntExtra(
                		Audio472461_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);

                int trackTypesResId = intent.getIntExtra(
                		Audio472461_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(Audio472461_PlaylistManager.EXTRA_FILENAME);

                // An empty filename turns saving off, but a missing (null) filename still reads
                // the flag; savePlaylist then refuses it and reports ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(filename)?false:intent.getBooleanExtra(Audio472461_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expanded = null;
                
            	// This only catches a cancel that came before expanding starts; one that arrives
            	// during expand is caught by the isCancelled check after it.
            	if (cancelled) {
            		
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, pl.id);
            		return;
            		
            	} else if (pl != null) {
            		
	                resources = getResources();
	                
	                if (resources != null) {
	                	
	                	// Stored in the field before expanding so CANCEL and onDestroy can call
	                	// cancel() on it.
	                	expander = new Playlist.PlaylistExpander(pl.id, pl.name);
	     
	                	if (expander != null) {
	            
	                        String[] files = resources.getStringArray(filesResId);
	                        String[] titles = resources.getStringArray(titlesResId);
	                        String[] descriptions = resources.getStringArray(descriptionsResId);
	                        String[] trackTypes = resources.getStringArray(trackTypesResId);
	                        
	                        // The expander is built from the id and name only, so the other
	                        // metadata is copied across from the loaded playlist.
	                        expander.description = pl.description;
	                        
	                        expander.genre = pl.genre;
	                        
	                        expander.artist = pl.artist;
	                        
	                        expander.artwork = pl.artwork;
	                        
	                        expanded = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
	                	}
	                }
            	}

                // Checks the expander's own flag, so a cancel that interrupted expand wins over
                // any partial result.
                if (expander != null && expander.isCancelled()) {

                	/* Cancelled, unfinished */
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, plid);
                	
                }
                else if (expanded != null) {
                	
                	setStatus(PlaylistStatus.EXPANDED);
                	
                	// AudioService is passed the playlist that was expanded from, while the
                	// broadcast below makes the expanded one the new loadedPlaylist.
                	AudioService.onPlaylistExpanded(pl);

                	if (expanded != null) { 
                		broadcastPlaylistExpanded(expanded);
                	}
                	
                	// Runs after EXPANDED is stored and broadcast, so the status then moves on to
                	// SAVING and then SAVED or ERROR_SAVING.
                	if (saveAfterExpanding) {
                		savePlaylist(expanded, filename);
                	}
                }
                else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, plid);
                }

            } else if (Audio472461_PlaylistManager.ACTION_SAVE.equals(action)) {
            	
            	setStatus(PlaylistStatus.SAVING);
            	
            	String filename = intent.getStringExtra(Audio472461_PlaylistManager.EXTRA_FILENAME);

            	// Saves whatever loadedPlaylist holds now; a null one ends in ERROR_SAVING.
            	Playlist playlist = loadedPlaylist;
            	
            	savePlaylist(playlist, filename);
            	
            } else if (Audio472461_PlaylistManager.ACTION_CANCEL.equals(action)) {
            	
        		// Nothing to do here, cancelling is handled by onStartCommand
            	
            }
        }
    }
    
    /**
     * Writes through a loader built around the playlist. A null playlist, or a null or empty
     * filename, skips straight to ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	    	
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		
    		setStatus(PlaylistStatus.SAVING);
				
			// Replaces the loader field, so while writing a CANCEL sets this loader's state.
			// onDestroy leaves it alone because the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
    		
    			if (loader == null) {
    				return;
    			}
				
    			try {
	    			loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// The return skips the error tail below, which is reached only for bad input
					// or an IOException from write.
					return;
					
				} catch (IOException e) {
	
					e.printStackTrace();
				}
    			
    		}
			
			setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
  	
    	// The field is set first because the broadcast methods read it for EXTRA_STATUS.
    	this.status = status;

    	SharedPreferences sharedPrefs = 
    			this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

    	if (sharedPrefs != null) {
    		
    		SharedPreferences.Editor editor = sharedPrefs.edit();
    	
    		if (editor != null) {
    			
    			editor.putString(PREF_STATUS, status.name());

    			// commit writes synchronously, so readStatus already sees the new value before any
    			// broadcast that follows.
    			editor.commit();
    		}
    	}
	}
    
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The status tells receivers which case failed, for example CANCELLED_LOADING against
    	// ERROR_LOADING.
    	intent.putExtra(EXTRA_STATUS, status.name());
    	
    	if (filename != null) {
    		intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	
    	if (playlistId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	    	
    	// LocalBroadcastManager only delivers within this app's process.
    	broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistLoaded(String filename, Playlist pl) {
    	
    	if (pl != null) { 
        	Intent broadcastIntent = new Intent();
        	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// Stored before sending, so receivers can call getLoadedPlaylist as soon as the
			// broadcast arrives.
			Audio472461_PlaylistManager.setLoadedPlaylist(pl);
        	
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
    		
    		broadcastManager.sendBroadcast(broadcastIntent);
    	}
    	
    }

    private void broadcastPlaylistExpanded(Playlist pl) {
    	
    	if (pl != null) { 
        	Intent broadcastIntent = new Intent();
        	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// The expanded playlist replaces the loaded one before the broadcast, so a following
			// SAVE writes the expanded version.
			Audio472461_PlaylistManager.setLoadedPlaylist(pl);
        	
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
    		
    		broadcastManager.sendBroadcast(broadcastIntent);
    	}
    	
    }

    private void broadcastPlaylistSaved(String filename) {
    	
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);

    	broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String action, String filename) {
    	
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	intent.putExtra(EXTRA_FILENAME, filename);

    	broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Must be set here, before any intent is handled, since every broadcast method uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	
    	/*Graceful exit */
    	if (status != PlaylistStatus.SAVING) {
	    	if (loader != null) {
	    		if (loader.isPending()||loader.isRunning()) {
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    	}
    	}
    	if (expander != null) {
    		if (expander.isPending()||expander.isRunning()) {
    			expander.cancel();
    		}
    	}
    	
    	super.onDestroy();
    }

}
