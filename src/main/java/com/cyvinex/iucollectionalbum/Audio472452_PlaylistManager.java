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
 * <p>
 * IntentService that <b>loads, expands</b> and <b>saves</b> playlists.
 * <br />
 * The static convenience methods show how to start or send commands to this IntentService via an Intent.
 * <br />
 * All work done by this IntentService is done on a separate worker thread.
 * It can be cancelled and reports its result(s), status and error(s) through local broadcasts.
 * <br />
 * The last status is also stored in the shared preferences so it can be queried with the static methods.
 * </p>
 */
public class Audio472452_PlaylistManager extends IntentService {
 
	/**
	 * The name given to super names the IntentService's worker thread, which handles one queued
	 * Intent at a time.
	 */
	public Audio472452_PlaylistManager() { 
		super("Audio472452_PlaylistManager"); 
	}  // end of constructor

    // Broadcast information ...
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand() sets it on the main thread while onHandleIntent() reads it
     * on the worker thread. Once true, it stays true for this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    // The current playlist ...
    private static Playlist currentPlaylist;

    // Asynchronous tasks that can be cancelled ...
    private volatile Playlist.PlaylistLoader ioTask;
    /**
     * Both task fields are written on the worker thread and read in onStartCommand() and
     * onDestroy() on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistExpander expandTask;

    /**
     * Create an Intent to start the IntentService that will Load a Playlist.  Populate with the necessary parameter
     * values like the file name holding the list of tracks.  The maximum age is set to 0, so the age of the
     * playlist is not checked.
     * @param context Context - The Context used to address this IntentService
     * @param filename String - The name of the playlist file to load
     * @return Intent - An Intent to start this IntentService with the necessary parameter values populated.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent("com.cyvinex.iucollectionalbum.Audio472452.PlaylistManager.action.LOAD", null, context,
                Audio472452_PlaylistManager.class);
        // The extra keys lack the "Audio472452." part that the action strings carry, so receivers
        // must use these exact keys.
        intent.putExtra("com.cyvinex.iucollectionalbum.PlaylistManager.extra.FILENAME", filename);
        // An explicit 0 switches the age check off. Without this extra, onHandleIntent() falls
        // back to a 24 hour limit.
        intent.putExtra("com.cyvinex.iucollectionalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    } // end of createLoadIntent() method

    /**
     * Load a Playlist with a PlaylistLoader from the given file.
     * Set the status so the Activity knows what is going on.
     * @param filename String - The name of the playlist file to load
     * @param maxAgeInMilliseconds long - The maximum age of the stored playlist, 0 or less for no limit
     * @return Playlist - The loaded Playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMilliseconds) {
        Playlist playlist = null;
        ioTask = new Playlist.PlaylistLoader();
        if (ioTask != null) {
            try {
                // Time taken before reading, used for the age check
                long currentTimeMillis = System.currentTimeMillis();
                ioTask.read(this, filename);
                if (!ioTask.isCancelled() && !ioTask.hasFailed()) {
                    // Check the age of the stored playlist ...
                    long playlistAge = currentTimeMillis - ioTask.timestampMillis;
                    // Example: with a limit of 86400000 and a timestamp 90000000 ms before the
                    // read, the age exceeds the limit and the playlist is STALE. A negative age
                    // counts as stale only while a limit is set.
                    if (maxAgeInMilliseconds > 0L &&
                            (playlistAge < 0L || playlistAge > maxAgeInMilliseconds)) {
                        // Playlist is older than allowed (or dated in the future) ...
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is created only when the read succeeded and is not stale.
                        // In every other case null is returned, and the caller broadcasts
                        // PLAYLIST_NOT_LOADED with the status set here.
                        playlist = ioTask.getPlaylist(Audio472452_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } 
                } else if (ioTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Error type for caller to determine appropriate error handling
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            } 
        }
        return playlist;
    } // end of loadPlaylist() method 

    /**
     * Get the playlist manager status, etc.
     * @param contextWrapper ContextWrapper - Used to read the shared preferences
     * @return PlaylistStatus The Playlist Status last saved in the Shared Preferences, etc.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preference file name must match the one written in setStatus().
        SharedPreferences prefs =
            contextWrapper.getSharedPreferences("com.cyvinex.iucollectionalbum.Audio472452.PlaylistManager",
                    Context.MODE_PRIVATE);
        // When no status has been stored yet, the result is UNKNOWN.
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf() throws IllegalArgumentException if the stored name matches no constant, so
            // renaming a constant breaks the read of a value already stored.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        } 
        return status;
    } // end of getStatus() method

    /**
     * Gets the prefix String of the PlaylistManager's actions and preferences.
     * @return String - The prefix String
     */
    public static String getActionPrefix() { 
        return "com.cyvinex.iucollectionalbum.Audio472452.PlaylistManager."; 
    }

    /**
     * Set the current Playlist instance in the PlaylistManager.
     * @param playlist Playlist - the current instance of the Playlist instance, etc.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // The field is static, so the playlist outlives this service instance, which IntentService
        // stops once its queue is empty.
        currentPlaylist = playlist;
    } // end of setCurrentPlaylist() method

    /**
     * Save a playlist with a PlaylistLoader to the given file and broadcast the result.
     * @param playlist Playlist - the current instance of the Playlist instance, etc.
     * @param filename String - The name of the file to save to
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        Intent intent;

        // A null playlist or a null or empty file name is reported as ERROR_SAVING without any
        // write.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the write so that onDestroy() leaves the save running instead of
        // cancelling it.
        setStatus(PlaylistStatus.SAVING);
        // This replaces ioTask, so a CANCEL arriving during the save marks the save task as
        // cancelled.
        ioTask = new Playlist.PlaylistLoader(playlist);
        if (ioTask == null) {
            return;
        }
        try {
            ioTask.write(Audio472452_PlaylistManager.this, filename);
            // Saved OK, broadcast ...
            setStatus(PlaylistStatus.SAVED);
            intent = new Intent();
            intent.setAction("com.cyvinex.iucollectionalbum.Audio472452.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.cyvinex.iucollectionalbum.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } 
    } // end of savePlaylist() method

    /**
     * Store the current Playlist Status as a SharedPreference string value so the Activity will know what is going on.
     * @param status PlaylistStatus - The current Playlist Status for the Activity, etc.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is set first because broadcastError() sends the field's value. Every caller
        // must call setStatus() before broadcastError().
        this.status = status;
        SharedPreferences prefs =
            getSharedPreferences("com.cyvinex.iucollectionalbum.Audio472452.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously. That is acceptable because this runs on the
                // worker thread, and getStatus() in other components sees the new value once it
                // returns.
                editor.commit();
            }
        }
    } // end of setStatus() method

    /**
     * Broadcast to notify receivers when an error occurs in the IntentService.
     * @param filename   String - The file name the Intent was passed in case this is a Load error
     * @param playlistId String - The Playlist ID in case this is an Expand error
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.cyvinex.iucollectionalbum.Audio472452.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends the status from the last setStatus() call.
        intent.putExtra("com.cyvinex.iucollectionalbum.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.cyvinex.iucollectionalbum.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.cyvinex.iucollectionalbum.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    } // end of broadcastError() method 

    /**
     * This is the Playlist of the current file loaded.
     * Get the current playlist instance
     * @return Playlist
     */
    static Playlist getCurrentPlaylist() { 
        return currentPlaylist; 
    }

    /**
     * Convenience method to find out if the playlist manager is currently expanding the playlist.
     * @param contextWrapper ContextWrapper
     * @return boolean
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Convenience method to find out if the playlist manager is currently loading or expanding the playlist.
     * @param contextWrapper ContextWrapper
     * @return boolean
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading, and it also counts as saving in isSaving().
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Convenience method to find out if the playlist manager is currently saving or expanding the playlist.
     * @param contextWrapper ContextWrapper
     * @return boolean
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Gets the LocalBroadcastManager used to broadcast results, status and errors.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast depends on this. onCreate() runs before any Intent reaches
        // onHandleIntent().
        broadcastManager = LocalBroadcastManager.getInstance(this);
    } // end of onCreate() method

    /**
     * Cancels the loader task (unless a save is in progress) and the expander task if they are still
     * running when this IntentService is destroyed.
     */
    @Override
    public void onDestroy() {
        // The loader is skipped while the status is SAVING, so a save in progress is left to
        // finish.
        if (status != PlaylistStatus.SAVING && ioTask != null && 
            (ioTask.isRunning() || ioTask.isPending())) {
            // The loader is cancelled by setting its state directly, while the expander has its
            // own cancel().
            ioTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    /**
     * This is the IntentService's work method, running on a separate worker thread.  It loads, expands or
     * saves the playlist depending on the Intent's action.
     * @param intent Intent that started this IntentService   
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

        Intent newIntent;
        String action;
        String filename;
        Playlist playlist = null;
        int fileArrayId;
        int playlistTitlesArrayId;
        int playlistDescriptionsArrayId;
        int playlistTrackTypesArrayId;
        boolean saveAfterExpanding;
        long maxAgeInMilliseconds;
        
        if (intent != null) {
            action = intent.getAction();
            if ("com.cyvinex.iucollectionalbum.Audio472452.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first so that isLoading() reports true during the read.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.cyvinex.iucollectionalbum.PlaylistManager.extra.FILENAME");
                // A one-day limit applies only when the extra is missing.
                maxAgeInMilliseconds = intent.getLongExtra(
                        "com.cyvinex.iucollectionalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                        DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    // File name not passed in to manager
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeInMilliseconds);
                // A cancel overrides the load result, even a successful one. The status becomes
                // CANCELLED_LOADING and currentPlaylist is left unchanged.
                if (cancelled || 
                    (ioTask != null && ioTask.isCancelled()) ||			
                    (expandTask != null && expandTask.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The status sent here tells STALE, NOT_FOUND and ERROR_LOADING apart.
                if (playlist == null) {
                    // Didn't load the playlist, broadcast not loaded with the current status ...
                    newIntent = new Intent();
                    newIntent.setAction(
                            "com.cyvinex.iucollectionalbum.Audio472452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.cyvinex.iucollectionalbum.PlaylistManager.extra.STATUS", status.name());
                    newIntent.putExtra("com.cyvinex.iucollectionalbum.PlaylistManager.extra.FILENAME", filename); 
                    broadcastManager.sendBroadcast(newIntent);
                    return;
                }
                // Loaded playlist OK, broadcast intent
                newIntent = new Intent();
                newIntent.setAction(
                        "com.cyvinex.iucollectionalbum.Audio472452.PlaylistManager.broadcast.PLAYLIST_LOADED");
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is set before the broadcast so that receivers calling
                // getCurrentPlaylist() get the new playlist.
                currentPlaylist = playlist;
                newIntent.putExtra("com.cyvinex.iucollectionalbum.PlaylistManager.extra.FILENAME", filename);
                newIntent.putExtra("com.cyvinex.iucollectionalbum.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(newIntent);
            } else if ("com.cyvinex.iucollectionalbum.Audio472452.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local copy keeps the expansion on one playlist even if setCurrentPlaylist()
                // runs meanwhile.
                Playlist tempPlaylist = currentPlaylist;
                if (tempPlaylist != null) {
                    String playlistId = tempPlaylist.id;
                    boolean saveExpandedList;
                    // All four resource id extras default to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so each must be a valid string array id.
                    fileArrayId = intent.getIntExtra(
                            "com.cyvinex.iucollectionalbum.PlaylistManager.extra.FILES_RES_ID", 0);
                    playlistTitlesArrayId = intent.getIntExtra(
                            "com.cyvinex.iucollectionalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
                    playlistDescriptionsArrayId = intent.getIntExtra(
                            "com.cyvinex.iucollectionalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    playlistTrackTypesArrayId = intent.getIntExtra(
                            "com.cyvinex.iucollectionalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    // File to save the expanded playlist to
                    filename = intent.getStringExtra("com.cyvinex.iucollectionalbum.PlaylistManager.extra.FILENAME");
                    // An empty file name turns saving off. A null name still depends on the flag,
                    // and savePlaylist() then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(
                                "com.cyvinex.iucollectionalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, tempPlaylist.id);
                        return;
                    } else if (tempPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {

                            expandTask = new Playlist.PlaylistExpander(tempPlaylist.id, tempPlaylist.name);
                            if (expandTask != null) {
                                String [] arrayFiles = resources.getStringArray(fileArrayId);
                                String [] arrayTitles = resources.getStringArray(playlistTitlesArrayId);
                                String [] arrayDesc = resources.getStringArray(playlistDescriptionsArrayId);
                                String [] arrayTrackTypes = resources.getStringArray(playlistTrackTypesArrayId);
                                expandTask.description = tempPlaylist.description;
                                expandTask.genre = tempPlaylist.genre;
                                expandTask.artist = tempPlaylist.artist;
                                expandTask.artwork = tempPlaylist.artwork;
                                // The expansion runs synchronously on this worker thread, so a
                                // cancel must come through onStartCommand().
                                playlist = 
                                    expandTask.expand(arrayFiles, arrayTitles, arrayDesc, arrayTrackTypes).getPlaylist();
                            }
                        }
                    }
                    // This is checked before the null result so that a cancel is reported as
                    // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        saveExpandedList = true;
                        setStatus(PlaylistStatus.EXPANDED);
                        // Notify the AudioService with the playlist that was expanded
                        AudioService.onPlaylistExpanded(tempPlaylist); 
                        if (playlist != null) {
                            newIntent = new Intent();
                            newIntent.setAction(
                                    "com.cyvinex.iucollectionalbum.Audio472452.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, for the same
                            // reason as after loading.
                            currentPlaylist = playlist;
                            newIntent.putExtra("com.cyvinex.iucollectionalbum.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcastManager.sendBroadcast(newIntent);
                        }
                    } else {
                        saveExpandedList = false;
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    // Only a successfully expanded playlist is saved, and only when both the flag
                    // and a non-empty file name were given.
                    if (saveExpandedList && saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.cyvinex.iucollectionalbum.Audio472452.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                playlist = currentPlaylist;
                filename = intent.getStringExtra("com.cyvinex.iucollectionalbum.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.cyvinex.iucollectionalbum.Audio472452.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing to do here, see onStartCommand()
            }
        }
    } // end of onHandleIntent() method

    /**
     * Handles the cancel action as soon as it is received, before queued Intents reach onHandleIntent(): flags
     * the cancellation, cancels the running tasks and stops this IntentService.
     * @param intent The Intent that was sent to this IntentService
     * @param flags Additional data about the start request
     * @param startId The identifier of this start request
     * @return int
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            // CANCEL is handled here because onStartCommand() runs on the main thread as soon as
            // the Intent arrives. onHandleIntent() would only see it after the running work
            // finishes.
            if ("com.cyvinex.iucollectionalbum.Audio472452.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (ioTask != null) {
                    ioTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // stopSelf() ends the service, and onDestroy() then cancels any tasks still
                // running.
                stopSelf();
            }
        }
        // The CANCEL Intent is still queued through super and reaches onHandleIntent(), which
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    } 

}
