/*
 * Runs playlist load, expand, save and cancel requests one at a time on the IntentService worker
 * thread and reports each outcome through local broadcasts. Loading reads a saved file, checks its
 * age and stores a fresh result in the static currentPlaylist. Expanding builds a new playlist
 * from that current one plus four string-array resources, then may save it. Saving writes
 * currentPlaylist to a file, so expand and save need a successful load or a setCurrentPlaylist
 * call first. Each step records a PlaylistStatus in a field and in SharedPreferences, where the
 * static isLoading, isSaving and isExpanding checks read it. A cancel intent is caught in
 * onStartCommand on the main thread, so it can reach a loader or expander that is already running.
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

public class Audio472455_PlaylistManager extends IntentService {
    /**
     * Request actions; LOAD, EXPAND and SAVE are dispatched in onHandleIntent.
     */
    private static final String ACTION_LOAD_PLAYLIST =
        "com.cyvinex.iucollectionalbum.Audio472455.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST =
        "com.cyvinex.iucollectionalbum.Audio472455.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST =
        "com.cyvinex.iucollectionalbum.Audio472455.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_PLAYLIST =
        "com.cyvinex.iucollectionalbum.Audio472455.PlaylistManager.action.CANCEL";
    /**
     * Outcome actions, sent only through LocalBroadcastManager, so receivers must register with
     * the app's local manager.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
        "com.cyvinex.iucollectionalbum.Audio472455.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
        "com.cyvinex.iucollectionalbum.Audio472455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
        "com.cyvinex.iucollectionalbum.Audio472455.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
        "com.cyvinex.iucollectionalbum.Audio472455.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR =
        "com.cyvinex.iucollectionalbum.Audio472455.PlaylistManager.broadcast.ERROR";

    /**
     * Preferences file that holds the last status under PREF_STATUS; setStatus writes it and
     * readStatus reads it.
     */
    private static final String PREFERENCES_NAME =
        "com.cyvinex.iucollectionalbum.Audio472455.PlaylistManager";

    private static final String PREF_STATUS =
        "STATUS";

    private static final String PLAYLIST_MANAGER_PREFIX =
        "com.cyvinex.iucollectionalbum.";

    /**
     * Extra keys use a different prefix from the action strings, so receivers must use these exact
     * constants.
     */
    private static final String PLAYLIST_MANAGER_EXTRA_PREFIX =
        PLAYLIST_MANAGER_PREFIX + "PlaylistManager.extra.";

    private static final String EXTRA_FILENAME =
        PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID =
        PLAYLIST_MANAGER_EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        PLAYLIST_MANAGER_EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        PLAYLIST_MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        PLAYLIST_MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        PLAYLIST_MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
        PLAYLIST_MANAGER_EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS =
        PLAYLIST_MANAGER_EXTRA_PREFIX + "STATUS";
    /**
     * When absent, onHandleIntent uses one day; zero or a negative value turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
        PLAYLIST_MANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Lets other code set the playlist that expand and save act on without a load.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio472455_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Static so it outlives each service instance, because an IntentService stops when its queue
     * empties and later intents may reach a new instance.
     */
    private static Playlist currentPlaylist;

    /**
     * Instance copy of the status, read by onDestroy and put into the error and not-loaded
     * broadcasts; volatile because onDestroy runs on the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by onStartCommand and never reset, so it stays set for the rest of
     * this instance.
     */
    private volatile boolean cancelled;
    /**
     * Held in fields so onStartCommand and onDestroy can cancel the work in flight; each load or
     * save puts a new loader here.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Created in onCreate; every broadcast goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService needs a no-argument constructor; the name labels its worker thread.
     */
    public Audio472455_PlaylistManager() {
        super("Audio472455_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service that queues a load when passed to startService.
     */
    static Intent createLoadIntent(Context activity, String fileName) {
        Intent result = new Intent(ACTION_LOAD_PLAYLIST, null, activity,
                Audio472455_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist. The one-day
        // default in onHandleIntent applies only when this extra is absent.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns null unless the read succeeds and the saved copy is young enough. On success the
     * status is FRESH or STALE, and a read that fails without an exception gives ERROR_LOADING.
     * If the loader is cancelled, the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String fileName, long intendedMaxAgeMillis) {
        Playlist result = null;
        // Stored in the field before the read starts, so a cancel from onStartCommand can mark
        // this loader while read runs.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before the read, so time spent reading does not add to the computed age.
                final long nowUtcMillis = System.currentTimeMillis();
                loader.read(this,
                        fileName);

                if (!loader.isCancelled() &&
                        !loader.hasFailed()) {
                    final long useable_MAX_AGE_MILLISECS = intendedMaxAgeMillis;

                    // With a positive maximum age, an older cached copy counts as stale.
                    final long savedUTC = loader.timestampMillis;
                    // Example: saved at 1,000 and now 86,401,000 gives an age of 86,400,000,
                    // exactly one day, which still passes with the one-day default; a negative
                    // age, from a timestamp ahead of the clock, counts as stale.
                    final long ageMillisecs = nowUtcMillis - savedUTC;
                    if ((useable_MAX_AGE_MILLISECS <= 0) ||
                            (ageMillisecs >= 0 && ageMillisecs <= useable_MAX_AGE_MILLISECS)) {

                        result = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about a fresh copy; a stale copy returns null
                        // and the caller broadcasts NOT_LOADED.
                        AudioService.onPlaylistLoaded(
                                result);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException fnf) {
                // A missing file gets its own status, apart from other I/O errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
     * the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(
                    prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Every ACTION_ constant here starts with this text, so receivers can match actions by prefix;
     * the extra keys do not.
     */
    public static String getActionPrefix() {
        return "com.cyvinex.iucollectionalbum.Audio472455.PlaylistManager.";
    }

    /**
     * A null playlist, a null or empty file name or an IOException each end in ERROR_SAVING and an
     * error broadcast; success sets SAVED and broadcasts SAVED with the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field; onDestroy leaves it alone while the status is SAVING, though a
            // cancel intent still marks it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.write(this,
                        fileName);

                setStatus(PlaylistStatus.SAVED);

                Intent savedIntent = new Intent();
                savedIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                savedIntent.putExtra(EXTRA_FILENAME, fileName);

                broadcastManager.sendBroadcast(savedIntent);

                // Returning here skips the error path below.
                return;
            }
            catch(IOException ie) {
                ie.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName,
                null);
    }

    /**
     * Keeps the status in a field and also stores it in the
     * SharedPreferences file.
     *
     * @param newStatus The PlaylistStatus of the current situation
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first, so a broadcastError called right after reports this status.
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor prefsEdit = prefs.edit();

            if (prefsEdit != null) {
                prefsEdit.putString(PREF_STATUS,
                        newStatus.name());
                // commit writes synchronously, so a readStatus right after sees the new value;
                // callers run on the worker thread, so the wait does not block the UI.
                prefsEdit.commit();
            }
        }
    }

    /**
     * File name and playlist id are added only when non-null, so receivers must cope with either
     * one missing.
     */
    private void broadcastError(String fileName,
                                String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra(EXTRA_STATUS,
                status.name());
        if (fileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME,
                    fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID,
                    playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading too.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts too; an expand with the save flag set ends in savePlaylist.
     */
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any intent is handled, since every broadcast uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled, except while the status is SAVING.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isRunning() ||
                    expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is set before the file name check, so even an empty request shows as
                // loading until ERROR_LOADING replaces it.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName,
                            null);
                    return;
                }

                playlist = loadPlaylist(fileName, maxAge);

                // Checked after loadPlaylist returns, since a cancel can arrive on the main thread
                // during the read; expander still holds whatever an earlier expand in this
                // instance left there.
                if (cancelled || (loader != null && loader.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName,
                            null);
                    return;
                }
                else if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName,
                            null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored only on success, and before the broadcast, so receivers calling
                        // getCurrentPlaylist see it and a failed load keeps the previous playlist.
                        currentPlaylist = playlist;

                        loadedIntent.putExtra(EXTRA_FILENAME,
                                fileName);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);

                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
                else {
                    // The status sent here may be STALE, NOT_FOUND or ERROR_LOADING.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    notLoadedIntent.putExtra(EXTRA_STATUS,
                            status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME,
                            fileName);

                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Without a current playlist this ends in ERROR_EXPANDING and an error broadcast
                // with neither file name nor id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist original = currentPlaylist;

                if (original != null) {
                    final String originatorId = original.id;

                    // Each resource id defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for that, so callers must supply all four ids.
                    int filesResId = 0;
                    int titlesResId = 0;
                    int descriptionsResId = 0;
                    int trackTypesResId = 0;
                    boolean saveAfterExpanding = false;

                    filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String fileName =
                            intent.getStringExtra(EXTRA_FILENAME);

                    // A null file name also passes this test, so the flag is read; savePlaylist
                    // then rejects the null name with ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        saveAfterExpanding =
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                        false);
                    }

                    Playlist playlist = null;

                    // Checked before any resources are read; errors on this path carry the
                    // original playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                originatorId);
                        return;
                    }
                    else {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so that a cancel can reach it. The id and name
                            // come from the constructor and the other metadata is copied below.
                            expander = new Playlist.PlaylistExpander(original.id, original.name);

                            if (expander != null) {
                                final String[] filenames = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.description = original.description;
                                expander.genre = original.genre;
                                expander.artist = original.artist;
                                expander.artwork = original.artwork;

                                // Runs on the worker thread; the check below catches an expander
                                // cancelled while it ran.
                                playlist = expander.expand(filenames,
                                        titles,
                                        descriptions,
                                        trackTypes).getPlaylist();
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                originatorId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the original playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(
                                original);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast, so receivers calling
                            // getCurrentPlaylist see the expanded playlist.
                            currentPlaylist = playlist;

                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);

                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // Runs after the EXPANDED broadcast, so the status moves on from EXPANDED
                        // to SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,
                                originatorId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,
                            null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again itself; a null current playlist or a missing file
                // name ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel marks the live loader and
     * expander at once; the cancel intent is still passed on and later does nothing in
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null &&
                ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // Marks the loader in flight; onHandleIntent checks isCancelled after loadPlaylist
                // returns.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which also cancels any pending or running loader and
            // expander.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
