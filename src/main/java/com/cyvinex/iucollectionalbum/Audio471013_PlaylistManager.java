/*
 * Loads, expands and saves a playlist on the IntentService worker thread. Each outcome is reported
 * as a local broadcast, and each step's status is written to shared preferences so other
 * components can read it through the static getStatus helpers. The loaded or expanded playlist is
 * kept in a static field: EXPAND and SAVE work on that field, so a successful LOAD must come
 * first. CANCEL is caught in onStartCommand on the main thread before it is queued. It sets flags
 * and cancels the active loader or expander, and the worker checks these after each step.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio471013_PlaylistManager extends IntentService {

    public static final String ACTION_LOAD = 
    		"com.cyvinex.iucollectionalbum.Audio471013.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = 
    		"com.cyvinex.iucollectionalbum.Audio471013.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = 
    		"com.cyvinex.iucollectionalbum.Audio471013.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = 
    		"com.cyvinex.iucollectionalbum.Audio471013.PlaylistManager.action.CANCEL";

    public static final String ACTION_PLAYLIST_LOADED = 
    		"com.cyvinex.iucollectionalbum.Audio471013.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = 
    		"com.cyvinex.iucollectionalbum.Audio471013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = 
    		"com.cyvinex.iucollectionalbum.Audio471013.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = 
    		"com.cyvinex.iucollectionalbum.Audio471013.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = 
    		"com.cyvinex.iucollectionalbum.Audio471013.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = 
    		"com.cyvinex.iucollectionalbum.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS	= 
    		"com.cyvinex.iucollectionalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID		= 
    		"com.cyvinex.iucollectionalbum.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID		= 
    		"com.cyvinex.iucollectionalbum.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID= 
    		"com.cyvinex.iucollectionalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID	= 
    		"com.cyvinex.iucollectionalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID		= 
    		"com.cyvinex.iucollectionalbum.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = 
    		"com.cyvinex.iucollectionalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS				= 
    		"com.cyvinex.iucollectionalbum.PlaylistManager.extra.STATUS";

    /**
     * Static, so it outlives a single service instance. It is set only after a successful load or
     * expand, and always before the matching broadcast goes out.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrored into shared preferences by setStatus. It is volatile because the worker writes it
     * while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand and never reset, so once a cancel arrives it stays true for this
     * service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public Audio471013_PlaylistManager() {
        super("Audio471013_PlaylistManager");
    }

    /**
     * The prefix ends with a dot; getStatus and setStatus drop that last character to name their
     * shared preferences file.
     */
    static public String getPackagePrefix() {
    	return "com.cyvinex.iucollectionalbum.Audio471013.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
    	return Audio471013_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
    	Audio471013_PlaylistManager.currentPlaylist = playlist;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
    	PlaylistStatus status = Audio471013_PlaylistManager.getStatus(context);
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(final ContextWrapper context) {
    	return Audio471013_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
    	PlaylistStatus status = Audio471013_PlaylistManager.getStatus(context);
    	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. The stored string is always an enum name
     * written by setStatus, so valueOf can map it back.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences sp = context.getSharedPreferences(
    			Audio471013_PlaylistManager.getPackagePrefix().substring(0,
    					Audio471013_PlaylistManager.getPackagePrefix().length()-1),
    					Context.MODE_PRIVATE);
    	if ((sp != null) && sp.contains("STATUS")) {
	    	status = PlaylistStatus.valueOf(sp.getString("STATUS", 
	    				PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist accepts a playlist of any
     * age when the limit is 0 or less.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
	    Intent intent = new Intent(Audio471013_PlaylistManager.ACTION_LOAD, null, 
	    		context, Audio471013_PlaylistManager.class);
	    intent.putExtra(Audio471013_PlaylistManager.EXTRA_FILENAME, filename);
	    intent.putExtra(Audio471013_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
	    		(long) 0);
	    return intent;
    }
    
    @Override
	public void onCreate() {
		super.onCreate();
		// All broadcasts go through this manager, so they depend on onCreate having run first.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
    
	@Override
	public void onDestroy() {
		// The loader is left running while saving; the expander is always stopped.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && 
				(loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((expander != null) && (expander.isPending() || 
				expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD: reads the file, then sends exactly one of three broadcasts: error (cancelled
            // or bad filename), not loaded, or loaded.
            if (Audio471013_PlaylistManager.ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(
            			Audio471013_PlaylistManager.EXTRA_FILENAME);
            	// When the extra is absent, the default is one day.
            	// createLoadIntent always passes 0.
            	final long maxAgeMillis = intent.getLongExtra(
            			Audio471013_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
            			DateUtils.DAY_IN_MILLIS);
            	if ((filename != null) && !"".equals(filename)) {
            		final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                	// Cancellation is checked before the result, so a cancelled load reports
                	// CANCELLED_LOADING even if a playlist was read.
                	if (cancelled || 
                		(loader != null && loader.isCancelled()) || 
                		(expander != null && expander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	} else if (playlist == null) {
                		// loadPlaylist has already set the reason, usually STALE, NOT_FOUND or
                		// ERROR_LOADING, and EXTRA_STATUS passes it on to receivers.
                		final Intent notLoadedBroadcast = new Intent();
            		    notLoadedBroadcast.setAction(Audio471013_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
            		    notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            		    notLoadedBroadcast.putExtra(Audio471013_PlaylistManager.EXTRA_STATUS, status.name());
            		    notLoadedBroadcast.putExtra(Audio471013_PlaylistManager.EXTRA_FILENAME, filename);
            		    broadcaster.sendBroadcast(notLoadedBroadcast);
                	} else {
            	    	if (playlist != null) {
            		    final Intent loadedBroadcast = new Intent();
            		        loadedBroadcast.setAction(Audio471013_PlaylistManager.ACTION_PLAYLIST_LOADED);
            		        loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            		    // Stored before the broadcast is sent, so receivers that call
            		    // getCurrentPlaylist see the new playlist.
            		    Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
            		        loadedBroadcast.putExtra(Audio471013_PlaylistManager.EXTRA_FILENAME, filename);
            		        loadedBroadcast.putExtra(Audio471013_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            		    broadcaster.sendBroadcast(loadedBroadcast);
            	    	}
            	    }
            	} else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            } else if (Audio471013_PlaylistManager.ACTION_EXPAND.equals(action)) {
            	// EXPAND builds a new playlist from the current one and four string-array
            	// resources, whose ids are passed as extras.
            	setStatus(PlaylistStatus.EXPANDING);
            	final Playlist playlist = Audio471013_PlaylistManager.getCurrentPlaylist();
            	if (playlist != null) {
            		final int filesResID = intent.getIntExtra(
            				Audio471013_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            		final int titlesResID = intent.getIntExtra(
            				Audio471013_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            		final int descriptionsResID = intent.getIntExtra(
            				Audio471013_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            		final int trackTypesResID = intent.getIntExtra(
            				Audio471013_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
            		final String filename = intent.getStringExtra(
            				Audio471013_PlaylistManager.EXTRA_FILENAME);
            		// A null filename still passes this test; if saving is requested, savePlaylist
            		// then reports ERROR_SAVING.
            		final boolean saveAfterExpanding = (!"".equals(filename) && 
            				intent.getBooleanExtra(
            						Audio471013_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
            		Playlist expanded = null;
            		// A cancel that came before expansion starts returns at once, so the expander
            		// is never created.
            		if (cancelled) {
            	    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	    	broadcastError(null, playlist.id);
            	    	return;
            		} else {
            			if (playlist != null) {
            				Resources resources = getResources();
            				if (resources != null) {
            					// Kept in a field so that onStartCommand and onDestroy can cancel
            					// it while expand runs. The current playlist's metadata is copied
            					// in so the expanded result keeps it.
            					this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            					if (this.expander != null) {
            						final String[] files = resources.getStringArray(filesResID);
            						final String[] titles = resources.getStringArray(titlesResID);
            						final String[] descriptions = resources.getStringArray(descriptionsResID);
            						final String[] trackTypes = resources.getStringArray(trackTypesResID);
            						this.expander.description = playlist.description;
            						this.expander.genre = playlist.genre;
            						this.expander.artist = playlist.artist;
            						this.expander.artwork = playlist.artwork;
            						expanded = this.expander.expand(
	                				files, titles, 
	                				descriptions, trackTypes)
	                				.getPlaylist();
            					}
            				}
            			}
            		}
        	    	// Cancellation wins over a result here too: an expansion that finished but was
        	    	// cancelled is not published.
        	    	if ((this.expander != null) && this.expander.isCancelled()) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlist.id);
        	    	} else if (expanded != null) {
                    	setStatus(PlaylistStatus.EXPANDED);
                    	// Pairs with onPlaylistLoaded in loadPlaylist, now that the playlist is
                    	// replaced.
                    	AudioService.onPlaylistExpanded(playlist);
                    	if (expanded != null) {
	        		    	final Intent expandedBroadcast = new Intent();
	            		        expandedBroadcast.setAction(Audio471013_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
	            		        expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            		    // The expanded playlist replaces the current one before receivers are
	            		    // told.
	            		    Audio471013_PlaylistManager.setCurrentPlaylist(expanded);
	            		        expandedBroadcast.putExtra(Audio471013_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
	            		    broadcaster.sendBroadcast(expandedBroadcast);
                    	}
            	    	// Saving reuses the same filename, so the status moves on to SAVING and
            	    	// then SAVED or ERROR_SAVING after EXPANDED.
            	    	if (saveAfterExpanding) {
            				savePlaylist(expanded, filename);
                    	}
                	} else {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlist.id);
                	}
            	} else {
                	// There is no current playlist to expand, so the error broadcast carries
                	// neither a filename nor a playlist id.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (Audio471013_PlaylistManager.ACTION_SAVE.equals(action)) {
            	// SAVE writes whatever playlist is current; when there is none, savePlaylist
            	// reports ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(Audio471013_PlaylistManager.getCurrentPlaylist(), 
            			intent.getStringExtra(Audio471013_PlaylistManager.EXTRA_FILENAME));
            } else if (Audio471013_PlaylistManager.ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand.
        	}
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent is queued, so a cancel can reach a load or
    	// expand that is already running. stopSelf also ends the service, which discards the
    	// starts still waiting in the queue.
    	if ((intent != null) && 
    			Audio471013_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
    		this.cancelled = true;
    		if (loader != null)
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		if (expander != null)
    			expander.cancel();
        	stopSelf(); // Stop all pending starts
    	}
	    // The CANCEL intent itself is still queued; onHandleIntent does nothing with it.
	    return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when it was read without failure or cancellation and is fresh
     * enough; otherwise it returns null and leaves the reason in status. The clock is read before
     * the file so the read time does not count towards the age.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    	Playlist playlist = null;
	    this.loader = new Playlist.PlaylistLoader();
	    if (this.loader != null) {
	    	try {
                final long nowMillis = System.currentTimeMillis();
                
	    		this.loader.read(this, filename);

		    	if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
	                // For example, with a one-day limit of 86,400,000 ms, a file stamped two days
	                // ago has an age of 172,800,000 and is STALE. A timestamp in the future gives
	                // a negative age, which also counts as stale unless the limit is 0 or less.
	                final long ageMillis = (nowMillis - this.loader.timestampMillis);
		    		if (maxAgeMillis <= 0 ||
		    				(ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
	    				playlist = this.loader.getPlaylist(this);
	    				setStatus(PlaylistStatus.FRESH);
	    				// Tells AudioService about the new playlist; the expand path later calls
	    				// onPlaylistExpanded with the playlist it replaces.
	    				AudioService.onPlaylistLoaded(playlist);
		    		} else {
			            setStatus(PlaylistStatus.STALE);
		    		}
		    	} else if (this.loader.hasFailed()) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    	}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
	    return playlist;
    }

    /**
     * Reports an error without writing when the playlist or filename is null, or when the filename
     * is empty.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
    	if ((playlist == null) || (filename == null) || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	} else {
        	setStatus(PlaylistStatus.SAVING);
		    // Reuses the loader field for the writer, so a cancel or onDestroy acts on this
		    // object. onDestroy leaves it alone while the status is SAVING.
		    this.loader = new Playlist.PlaylistLoader(playlist);
		    if (this.loader != null) {
			    try {
			    	this.loader.write(this, filename);
		        	setStatus(PlaylistStatus.SAVED);
		    		final Intent savedBroadcast = new Intent();
		    		    savedBroadcast.setAction(Audio471013_PlaylistManager.ACTION_PLAYLIST_SAVED);
		    		    savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    		    savedBroadcast.putExtra(Audio471013_PlaylistManager.EXTRA_FILENAME, filename);
		    		broadcaster.sendBroadcast(savedBroadcast);
				} catch (IOException e) {
					e.printStackTrace();
		        	setStatus(PlaylistStatus.ERROR_SAVING);
		    		broadcastError(filename, null);
				}
		    }
    	}
    }

    /**
     * Updates the field and the shared preferences together. commit writes synchronously, so
     * getStatus sees the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus currentStatus) {
    	this.status = currentStatus;
    	final SharedPreferences sp = getSharedPreferences(
    			Audio471013_PlaylistManager.getPackagePrefix().substring(0,
    					Audio471013_PlaylistManager.getPackagePrefix().length()-1),
    					Context.MODE_PRIVATE);
	    if (sp != null) {
	    	SharedPreferences.Editor spe = sp.edit();
	    	if (spe != null) {
	    		spe.putString("STATUS", status.name());
	    		spe.commit();
	    	}
	    }
    }

    /**
     * EXTRA_STATUS is taken from the current status, so callers set the status first. The filename
     * and playlist id are added only when they are not null.
     */
    private void broadcastError(final String filename, final String playlistID) {
		final Intent errorBroadcast = new Intent();
		    errorBroadcast.setAction(Audio471013_PlaylistManager.ACTION_ERROR);
		    errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    errorBroadcast.putExtra(Audio471013_PlaylistManager.EXTRA_STATUS, status.name());
		    if (filename != null)
		    	errorBroadcast.putExtra(Audio471013_PlaylistManager.EXTRA_FILENAME, filename);
		    if (playlistID != null)
		    	errorBroadcast.putExtra(Audio471013_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
		broadcaster.sendBroadcast(errorBroadcast);
    }

}
