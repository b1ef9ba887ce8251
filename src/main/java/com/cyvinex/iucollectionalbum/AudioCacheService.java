/*
 * Runs as an Android service that keeps a map of audio items, keyed by source URI, for the
 * currently selected cache file, and coordinates helper services that download audio, load and
 * save maps, and update maps that are not current. Callers either bind and call the public
 * methods, or start the service with an intent whose action names the operation. Results come back
 * from the helpers as local broadcasts, which the inner receivers turn into status changes,
 * counter updates and notification updates, and the service then rebroadcasts its own events to
 * clients. Shared state includes the current map and its file key, the keys of any load or save in
 * flight, the tracked download URIs and the active-download count. Unsaved work is found by
 * comparing the last change time with the start time of the last finished save. A save is started
 * when the download count falls to zero and again in onDestroy.
 */
package com.cyvinex.iucollectionalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves started intents through onStartCommand and bound clients through onBind; both paths end
 * in the same methods and share the same fields.
 */
public class AudioCacheService extends Service implements AudioCacheProvider
{
    /**
     * Name of the private preferences file that holds the not-found markers written by
     * markNotFound and read by loadCache.
     */
    private static final String SHARED_PREFS = "AudioCacheService";

    /**
     * Joined to a cache file key to form the boolean preference that marks the key as not found;
     * for example, key "a" gives "notfound_a".
     */
    private static final String SP_PREFIX_NOTFOUND = "notfound_";

    /**
     * Channel ID for the download notification. onCreate creates the channel on API 26 and later,
     * and buildNotification passes the ID to the builder.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Actions accepted by onStartCommand; ACTION_START and ACTION_SET_ITEM only cause the service
     * to run and start no further work.
     */
    private static final String ACTION_START = "com.cyvinex.iucollectionalbum.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.cyvinex.iucollectionalbum.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.cyvinex.iucollectionalbum.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.cyvinex.iucollectionalbum.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.cyvinex.iucollectionalbum.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.cyvinex.iucollectionalbum.AudioCache.action.DELETE";

    /**
     * Actions of the local broadcasts this service sends about its own events; each is sent with
     * CATEGORY_DEFAULT.
     */
    private static final String ACTION_BROADCAST_STATUS_CHANGE = "com.cyvinex.iucollectionalbum.AudioCache.broadcast.STATUS_CHANGE";
    private static final String ACTION_BROADCAST_ERROR = "com.cyvinex.iucollectionalbum.AudioCache.broadcast.ERROR";
    private static final String ACTION_BROADCAST_ALREADY_IN_CACHE = "com.cyvinex.iucollectionalbum.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String ACTION_BROADCAST_DOWNLOADED = "com.cyvinex.iucollectionalbum.AudioCache.broadcast.DOWNLOADED";
    private static final String ACTION_BROADCAST_DOWNLOADING = "com.cyvinex.iucollectionalbum.AudioCache.broadcast.DOWNLOADING";
    private static final String ACTION_BROADCAST_DELETED = "com.cyvinex.iucollectionalbum.AudioCache.broadcast.DELETED";
    private static final String ACTION_BROADCAST_LOADED = "com.cyvinex.iucollectionalbum.AudioCache.broadcast.LOADED";
    private static final String ACTION_BROADCAST_CANCELLED = "com.cyvinex.iucollectionalbum.AudioCache.broadcast.CANCELLED";
    private static final String ACTION_BROADCAST_SAVED = "com.cyvinex.iucollectionalbum.AudioCache.broadcast.SAVED";

    /**
     * Extra keys shared by the intents sent to helper services, the broadcasts this service sends,
     * and the helper broadcasts its receivers read.
     */
    private static final String EXTRA_STATUS = "com.cyvinex.iucollectionalbum.extra.STATUS";
    private static final String EXTRA_FILE = "com.cyvinex.iucollectionalbum.extra.FILE";
    private static final String EXTRA_FILENAME = "com.cyvinex.iucollectionalbum.extra.FILENAME";
    private static final String EXTRA_FROM_URI = "com.cyvinex.iucollectionalbum.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.cyvinex.iucollectionalbum.extra.TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE = "com.cyvinex.iucollectionalbum.extra.ERROR_MESSAGE";
    private static final String EXTRA_ACCEPT_HEADER = "com.cyvinex.iucollectionalbum.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "com.cyvinex.iucollectionalbum.extra.AUTOPLAY";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.cyvinex.iucollectionalbum.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.cyvinex.iucollectionalbum.extra.TIMESTAMP";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.cyvinex.iucollectionalbum.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_OVERWRITE = "com.cyvinex.iucollectionalbum.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.cyvinex.iucollectionalbum.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_KEY = "com.cyvinex.iucollectionalbum.extra.KEY";
    private static final String EXTRA_PATH = "com.cyvinex.iucollectionalbum.extra.PATH";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.cyvinex.iucollectionalbum.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_PROGRESS_BYTES = "com.cyvinex.iucollectionalbum.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.cyvinex.iucollectionalbum.extra.TOTAL_BYTES";
    private static final String EXTRA_MERGE_AND_DELETE = "com.cyvinex.iucollectionalbum.extra.MERGE_AND_DELETE";

    /**
     * Static registry of maps by file key, created on the first putCache. As a ConcurrentHashMap
     * it allows concurrent access, and being static it outlives a single service instance.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Used both to send this service's events and to register the four receivers; it is set in
     * onCreate, which must run before anything broadcasts.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Key of the cache file whose map is current, empty until switchToFile or switchCache sets it.
     * The downloader receiver compares it with the file name carried by each broadcast to decide
     * whether the event belongs to the current map.
     */
    private String currentFile = "";
    /**
     * Key of the plain load in flight, or empty when there is none. loadFile sets it and refuses a
     * second load of the same key, and the loader receiver clears it when it gets a matching
     * result.
     */
    private String loadingFile;
    /**
     * Key of the save in flight, or empty. startSaver skips a key equal to it, and the saver
     * receiver acts only on results whose file name matches it.
     */
    private String savingFile;

    /**
     * A file to load once the running save finishes. The saver receiver starts it on a saved,
     * cancelled or error result, and loadFile clears it when it starts that key.
     */
    private String pendingFile = "";

    /**
     * Receivers for the downloader, saver, loader and updater broadcasts. onCreate creates and
     * registers each one only if it is still null, and onDestroy unregisters and clears each of
     * them.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * System notification service, used to post progress updates under the foreground
     * notification's ID.
     */
    private NotificationManager notificationManager;
    /**
     * Builder shared by every notification update, so the title, icon and flags are set once in
     * buildNotification and only the text and progress change afterwards.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * URIs whose download is being tracked. It is created on the first trackDownload and set back
     * to null whenever it becomes empty, so null and empty both mean nothing is tracked.
     * isDownloading reads it to skip duplicate requests and to decide whether a finish event
     * should lower activeDownloads.
     */
    private Set<String> pendingDownloads;

    /**
     * Number of downloads thought to be running; the foreground notification stays up while it is
     * above zero. Every decrement clamps it at zero, and reaching zero triggers saveIfChanged and
     * then stopForeground(true).
     */
    private int activeDownloads;

    /**
     * These millisecond timestamps drive hasPendingSave: changes count as unsaved while
     * lastChangeTime is later than lastSaveTime.
     */
    private long lastChangeTime; // time of most recent cache change
    private long lastSaveTime; // time of most recent save
    private long saveStartTime; // time the running save started

    /** Broadcasts the result of deleting a cached file. */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener()
    {
        // The same listener is attached to every map this service creates or adopts. ok chooses
        // between a deleted broadcast carrying both the URI and the path, and an error broadcast
        // whose message names the path.
        @Override
        public final void onFileDeleted(String fromUri, String toPath, boolean ok)
        {
            if (ok) broadcastDeleted(fromUri, toPath);
            else broadcastError(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /** The cache database. */
    AudioCacheMap cache = new AudioCacheMap(cacheListener);

    /**
     * Optional outside listener that relayListener forwards each status change to, after
     * broadcasting it; when it is null, nothing is forwarded.
     */
    private AudioCacheProvider.StatusListener statusListener;

    /** Records the change time, broadcasts the new status locally and passes it on to
     *  statusListener. */
    private AudioCacheProvider.StatusListener relayListener = new AudioCacheProvider.StatusListener()
    {
        @Override
        public final void onStatusChanged(String uri, CacheItem.Status newStatus)
        {
            // Every status change counts as a cache change, which is what makes hasPendingSave
            // report unsaved work. For example, a change at 5000 ms after a save that started at
            // 4000 ms leaves a save pending.
            lastChangeTime = System.currentTimeMillis();
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_BROADCAST_STATUS_CHANGE);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent by its enum name, so receivers compare against CacheItem.Status
            // names rather than ordinals.
            broadcastIntent.putExtra(EXTRA_STATUS, newStatus.name());
            broadcastIntent.putExtra(EXTRA_FILE, uri);
            broadcastManager.sendBroadcast(broadcastIntent);
            if (statusListener != null) statusListener.onStatusChanged(uri, newStatus);
        }
    };

    /** Register a cache under a key, or remove it when the cache is null. */
    public static void putCache(String key, AudioCacheMap value)
    {
        // A null or empty key is ignored, so such a key can never be registered or removed. A null
        // value removes the entry instead, because ConcurrentHashMap does not accept null values.
        if (key != null && key.length() > 0)
        {
            // The registry is created on first use, so getCache returns null for every key until
            // some putCache runs.
            if (caches == null) caches = new ConcurrentHashMap<>();
            if (caches != null)
            {
                if (value != null) caches.put(key, value);
                else caches.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty key, before any map is registered, or when the key has no
     * map; switchCache takes null as the sign to create a new map and load it.
     */
    public static AudioCacheMap getCache(String key)
    {
        AudioCacheMap output = null;
        if (key != null && key.length() > 0 && caches != null) output = caches.get(key);
        return output;
    }

    /** Save the current cache if it has unsaved changes. */
    private void saveIfChanged()
    {
        // A save starts only when a change is newer than the start of the last finished save.
        // startSaver still declines when currentFile is empty or is already being saved.
        if (hasPendingSave())
        {
            startSaver(currentFile, cache);
        }
    }

    /** Record in the preferences that this cache file is not there to be loaded. */
    private static void markNotFound(Context context, String key)
    {
        // A null or empty key writes nothing. Nothing in this class sets the flag false, so once a
        // key is marked, loadCache skips it for as long as the preference exists.
        if (key != null && key.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsWriter = prefs.edit();
                if (prefsWriter != null)
                {
                    prefsWriter.putBoolean(SP_PREFIX_NOTFOUND + key, true);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so loadCache sees the marker immediately.
                    prefsWriter.apply();
                }
            }
        }
    }

    /** Start the service that saves the cache database to disk. */
    private void startSaver(String key, AudioCacheMap cache)
    {
        // Skips a null or empty key, a null map, and a key already being saved. A second request
        // for the same key while one runs is dropped, not queued; because hasPendingSave keeps
        // reporting the change, a later saveIfChanged can pick it up.
        if (key != null && key.length() > 0 && cache != null && !key.equals(savingFile))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(key, cache); // so the saver can look it up
            intent.putExtra(EXTRA_FILENAME, key);
            // Recorded before the saver starts so the saver receiver can match the result by file
            // name.
            savingFile = key;
            // The start time, not the finish time, becomes lastSaveTime when the save succeeds.
            saveStartTime = System.currentTimeMillis();
            // startForegroundService lets the saver be started as a foreground service on API 26
            // and later, where background starts through startService can be refused.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /** Grab a cache and its listener, either from the full list if possible, or from a disk
     *  load. */
    private void switchCache(String key, boolean canSave)
    {
        // Retrieve an existing one if possible
        AudioCacheMap cache = getCache(key);

        // With no registered map, a fresh one becomes current at once and the file is loaded
        // into it asynchronously. With canSave, the previous map's contents are carried over.
        if (cache == null)
        {
            // Generate a new cache map and save it in caches, then load from disk
            AudioCacheMap previous = this.cache;
            // The old map is held in previous so that, when canSave is set, its items can be
            // merged in before the load is requested.
            this.cache = new AudioCacheMap(cacheListener);
            if (canSave && previous != null) this.cache.mergeFrom(previous); // preserve old downloads
            // The new map gets relayListener before it is registered and loaded, so status changes
            // made on it are broadcast and update lastChangeTime.
            this.cache.statusListener = relayListener;
            // Registering under the key lets getCache find this map later. For example, when the
            // loader's LOADED result for this key calls switchCache again, that call takes the
            // else branch with the same map.
            putCache(key, this.cache);
            // loadFile does nothing if this key is already loading, so the new map stays current
            // without a second load.
            loadFile(key);
        }
        else
        {
            // A map taken from the registry may carry other listeners, or none if onDestroy
            // cleared them, so both listeners are attached again here.
            cache.deleteListener = cacheListener;
            cache.statusListener = relayListener;
            // The identity check stops a map from merging into itself, which happens when the
            // loader's LOADED result selects the map that is already current.
            if (canSave && this.cache != null && cache != this.cache)
                cache.mergeFrom(this.cache); // preserve old downloads
            this.cache = cache;
        }

        // currentFile changes on both branches, even though a newly created map holds only merged
        // items until its load returns.
        currentFile = key;
    }

    /** Check if any changes are unsaved. */
    private boolean hasPendingSave()
    {
        // Strictly greater than: a change stamped in the same millisecond as the save's start
        // counts as saved.
        return(lastChangeTime > lastSaveTime);
    }

    /** Build the download notification once and reuse it. */
    private NotificationCompat.Builder buildNotification()
    {
        // Built once with the channel ID. Later callers change only the content text and progress
        // on the shared builder, so the settings made here carry over across downloads.
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                                                                 NOTIFICATION_CHANNEL_ID)
                                        .setContentTitle(getString(R.string.status_downloading))
                                        .setCategory("service")
                                        .setSmallIcon(android.R.drawable.stat_sys_download)
                                        .setTicker("")
                                        .setOnlyAlertOnce(true)
                                        .setOngoing(true)
                                        .setShowWhen(false);
        return(notificationBuilder);
    }

    /**
     * Saves whatever map is current under the given key, which need not be currentFile;
     * switchToFile calls it before switching so that the old map is saved under the old key.
     */
    private void saveCache(String key)
    {
        startSaver(key, cache);
    }

    /** Start the service that loads the cache database from disk. */
    final void loadFile(String key)
    {
        // Skips null or empty keys and a key already loading. Unlike the saver, the loader is
        // started with startService. Its result arrives through AudioCacheLoaderReceiver, which
        // clears loadingFile.
        if (key != null && key.length() > 0 && !key.equals(loadingFile))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, key);
            loadingFile = key;
            startService(intent);
            // A pending request for the same file is met by this load, so the request is dropped.
            if (key.equals(pendingFile)) pendingFile = "";
        }
    }

    /** Load another cache file to merge into the current one, unless it is known to be
     *  missing. */
    public final void loadCache(String key)
    {
    	// Precondition: key is not null; only the empty case is guarded.
    	if (key.length() > 0)
        {
            boolean knownNotFound = false;
            if (key.length() > 0)
            {
                SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
                if (prefs != null)
                    knownNotFound = prefs.getBoolean(SP_PREFIX_NOTFOUND + key, false);
            }
            // The current file is never merged into itself, and keys marked not found are skipped
            // without starting the loader.
            if (!knownNotFound && !key.equals(currentFile))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, key);
                // This flag routes the result to the merge branch of the loader receiver. That
                // branch merges the current map into the loaded one, makes the loaded one current,
                // and deletes the loaded file. loadingFile is not set here, so merge loads are not
                // limited to one at a time.
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * Writes go to whichever map is current when called; these setters do nothing while cache is
     * null, as it is after onDestroy.
     */
    public final void setItemStatus(String key, CacheItem.Status status)
    {
        if (cache != null) cache.setStatus(key, status);
    }

    public final void setItemFlag(String key, boolean flag)
    {
        if (cache != null) cache.setCached(key, flag);
    }

    public final void setProgress(String key, int progress)
    {
        if (cache != null) cache.setProgress(key, progress);
    }

    /**
     * Queues a plain download with no forced redownload and no autoplay, and returns what download
     * returns.
     */
    public final boolean enqueueDownload(String fromUri)
    {
        return(download(fromUri,false,false,null));
    }

    /**
     * Returns true when the URI is already tracked, is cached with its file present, or a new
     * download was started. Returns false when there is no current map, the URI is null or empty,
     * or storage is not available for an uncached item.
     */
    public final boolean download(String fromUri, boolean forceRedownload, boolean playAfterDownload,
                                  PendingIntent playAfterDownloadIntent)
    {
        // If already downloading this URI, don't re-download; the running download
        // handles it.
        if (isDownloading(fromUri)) return(true);

        // The shared builder is reused with empty content text, which clears any file name left by
        // an earlier progress update.
        NotificationCompat.Builder downloadingNotificationBuilder = buildNotification();
        Notification downloadingNotification =
            downloadingNotificationBuilder.setContentText("").build();
        // The count is raised and the notification shown before it is known whether a download is
        // actually started below; both are taken back at the end when none is.
        activeDownloads++;
        // Uses the same ID as the progress updates, so those updates replace this notification
        // rather than adding another.
        startForeground(R.id.audio_download_notification, downloadingNotification);

        boolean hasAlternate = false;
        boolean started = false;
        // Everything below uses this one map, while the intent names currentFile so the
        // downloader's broadcasts can be matched back to it.
        AudioCacheMap curCache = cache;
        if (curCache != null && fromUri != null && fromUri.length() > 0)
        {
            // With forceRedownload the cached flag is ignored, and the item goes straight to the
            // download step whenever storage is available.
            if (!forceRedownload && curCache.isCached(fromUri))
            {
                String altPath = curCache.getPath(fromUri);
                // A cached flag whose file is gone from disk does not count; the item falls
                // through to a fresh download.
                if (new File(altPath).exists())
                {
                    // Already in the cache and the file exists: mark it ready and report it.
                    curCache.setStatus(fromUri, CacheItem.Status.READY);
                    hasAlternate = true;

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_ALREADY_IN_CACHE);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    broadcastIntent.putExtra(EXTRA_TO_PATH, altPath);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            // At this point hasAlternate only means an existing file was found. With no storage,
            // the item's status is left alone and the call returns false.
            if (!hasAlternate && StorageHelper.isAvailable())
            {
                // QUEUED is set before the downloader starts. cancelDownload acts only on QUEUED
                // or DOWNLOADING items, so this lets a queued item be cancelled.
                curCache.setStatus(fromUri, CacheItem.Status.QUEUED);
                File cacheDir = new File(curCache.getDirectory());
                // mkdirs returns false when the directory already exists, so its result is not
                // used.
                cacheDir.mkdirs();
                // The path is stored in the map first and then read back for the intent, so the
                // intent and the map hold the same target path.
                String toPath = curCache.makePath(fromUri);
                curCache.setPath(fromUri, toPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, curCache.getPath(fromUri));
                // The accept header asks for any audio type, and text/html is sent as the only
                // unacceptable MIME type.
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, playAfterDownload);
                // currentFile goes with the request so the downloader's broadcasts carry it back,
                // and FileDownloaderReceiver can tell whether they belong to the current map or
                // must go to AudioCacheUpdater.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (playAfterDownloadIntent != null)
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, playAfterDownloadIntent);
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES,
                                               unacceptableMimeTypes);
                startService(intent);
                // Once tracked, a repeat call for the same URI returns early at isDownloading
                // until a finish event removes it.
                trackDownload(fromUri);
                hasAlternate = true;
                started = true;
            }
        }
        // For example, with one download running, a call for an already cached file raises the
        // count to 2 and this drops it back to 1, so the notification stays. With none running,
        // the count goes from 1 to 0, any pending save starts, and the notification is removed.
        if (!started && --activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
        return(hasAlternate);
    }

    /**
     * Null-safe: a null URI or a null set both give false.
     */
    final boolean isDownloading(String fromUri)
    {
        // True while a download for this item is being tracked.
        return(pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * Adding a URI that is already present changes nothing, because the set holds each URI once.
     * The DOWNLOADING branch of the downloader receiver calls this again for downloads started
     * here.
     */
    private void trackDownload(String fromUri)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Only items the current map shows as QUEUED or DOWNLOADING are cancelled. The result arrives
     * later as the downloader's CANCELLED broadcast, which adjusts the counters.
     */
    public final void cancelDownload(String fromUri)
    {
        if (cache != null && fromUri != null && fromUri.length() > 0)
        {
            CacheItem.Status status = cache.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED ||
                status == CacheItem.Status.DOWNLOADING)
            {
                // The explicit component sends the cancel action straight to FileDownloader.
                Intent intent = new Intent("com.cyvinex.iucollectionalbum.FileDownloader.action.CANCEL", null,
                                           getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                // currentFile and a timestamp go with the cancel, matching the extras sent when
                // the download was started.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                startService(intent);
            }
        }
    }

    /**
     * While cache is null, the four queries return fixed defaults: false, false, an empty string
     * and CacheItem.empty().
     */
    public final boolean isInCache(String fromUri)
    {
        boolean output = false;
        if (cache != null) output = cache.isCached(fromUri);
        return(output);
    }

    public final boolean hasEntry(String fromUri)
    {
        boolean output = false;
        if (cache != null) output = cache.contains(fromUri);
        return(output);
    }

    public final String getCachedPath(String fromUri)
    {
        String output = "";
        if (cache != null) output = cache.getPath(fromUri);
        return(output);
    }

    public final CacheItem getCacheItem(String fromUri)
    {
        if (cache != null) return(cache.getItem(fromUri));
        return(CacheItem.empty());
    }

    /**
     * Returns true as soon as a cached item is found, before any file is deleted. For an existing
     * file, the outcome arrives later through the listener as a DELETED or ERROR broadcast.
     * Returns false when storage is unavailable or the item is not cached.
     */
    public final boolean deleteCached(final String fromUri)
    {
        boolean output = false;
        if (cache != null && fromUri != null && fromUri.length() > 0)
        {
            if (StorageHelper.isAvailable())
            {
                if (cache.isCached(fromUri))
                {
                    final String toPath = cache.getPath(fromUri);
                    output = true;
                    // A null or empty path leaves the item untouched while the result stays true.
                    if (toPath != null && toPath.length() > 0)
                    {
                        File file = new File(toPath);
                        if (file.exists())
                        {
                            // The map the item is in, whatever is current when the delete ends.
                            final AudioCacheMap itemCache = cache;
                            DeleteFileTask.Listener deleteFileListener =
                                new DeleteFileTask.Listener()
                                {
                                    @Override
                                    public final void onDeleted(boolean ok)
                                    {
                                        if (ok)
                                        {
                                            // These updates go to the map captured when the delete
                                            // started, not to whatever map is current when it
                                            // finishes.
                                            itemCache.setCached(fromUri, false);
                                            itemCache.setStatus(fromUri, CacheItem.Status.READY);
                                            broadcastDeleted(fromUri, toPath);
                                        }
                                        else
                                            broadcastError(fromUri,
                                                           getString(R.string.unable_to_delete_file,
                                                                     toPath));
                                    }
                                };
                            // The path is handed to DeleteFileTask, which reports the result
                            // through onDeleted.
                            DeleteFileTask deleteTask = new DeleteFileTask(deleteFileListener);
                            deleteTask.execute(toPath);
                        }
                        else
                        {
                            // A missing file needs no delete, so the item is marked not cached and
                            // READY at once, with no broadcast.
                            cache.setCached(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.Status.READY);
                        }
                    }
                }
            }
        }
        return(output);
    }

    /**
     * Form for failures with no message and no specific item: EXTRA_FILE is sent empty and no
     * message extra is set.
     */
    final void broadcastError()
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Error about one item with a message; both delete paths use it.
     */
    final void broadcastError(String file, String message)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastIntent.putExtra(EXTRA_FILE, file);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent both by the maps' delete listener and by deleteCached's own listener.
     */
    final void broadcastDeleted(String fromUri, String toPath)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent after a load completes, whether the loaded file becomes current or was merged; in both
     * cases lastChangeTime is stamped first, so the loaded state counts as unsaved.
     */
    final void broadcastLoaded(String file)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used by the loader and saver receivers when a load or save they were waiting on is
     * cancelled.
     */
    final void broadcastCancelled(String file)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, file);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /** Make another cache file current, saving the current one first if there is one. */
    public final void switchToFile(String newKey)
    {
        // Precondition: newKey is not null; an empty key is ignored.
        if (newKey.length() > 0)
        {
            if (cache != null)
            {
                if (newKey.equals(currentFile)) return; // already current
                // With no current file there is nothing to save, so switchCache is called with
                // canSave and the items in the unnamed map are carried into the new one.
                if (currentFile == null || currentFile.length() <= 0)
                {
                    switchCache(newKey, true);
                    return;
                }
                // The outgoing map is registered again under its key before saving, so switching
                // back later finds it in the registry instead of loading it from disk.
                putCache(currentFile, cache);
                // The save must start before switchCache replaces cache, because saveCache saves
                // whichever map is current.
                saveCache(currentFile);
            }
            // canSave is false, so the new map does not receive the old map's items; when cache is
            // null this runs directly, with no save.
            switchCache(newKey, false);
        }
    }

    /**
     * Sent once per finished download: by the downloader receiver for URIs it acts on, and by the
     * updater receiver for other cache files.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder built around this service.
        return(new ServiceBinder<>(this));
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return(true);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be set before any receiver is registered or any broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and later; below that, NotificationCompat
        // ignores the channel ID given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel mChannel =
                new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                                        getString(R.string.audio_manager_notification_channel),
                                        NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, and with no badge, lights or vibration,
            // so the ongoing download notification stays quiet.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Start from a fresh cache if none is set yet.
        if (cache == null || cache == AudioCacheMap.EMPTY)
        {
            cache = new AudioCacheMap(cacheListener);
        }

        // Whichever map is current after the check above gets relayListener, so its status changes
        // are broadcast from the start.
        cache.statusListener = relayListener;

        // Register the local broadcast receivers
        if (downloaderReceiver == null)
        {
            // Downloader results: DOWNLOADED, DOWNLOADING, PROGRESS, CANCELLED and ERROR, all
            // handled by FileDownloaderReceiver.
            IntentFilter downloaderIntentFilter = new IntentFilter("com.cyvinex.iucollectionalbum.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.cyvinex.iucollectionalbum.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.cyvinex.iucollectionalbum.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.cyvinex.iucollectionalbum.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.cyvinex.iucollectionalbum.FileDownloader.broadcast.ERROR");
            // An intent with categories matches a filter only if the filter lists all of them, so
            // the helpers' broadcasts must carry no category other than CATEGORY_DEFAULT.
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
        }
        if (saverReceiver == null)
        {
            IntentFilter saverIntentFilter = new IntentFilter("com.cyvinex.iucollectionalbum.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.cyvinex.iucollectionalbum.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.cyvinex.iucollectionalbum.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                // savingFile, and loadingFile below, start empty once their receivers are
                // registered, so the first save or load of any key is allowed.
                savingFile = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter loaderIntentFilter = new IntentFilter("com.cyvinex.iucollectionalbum.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.cyvinex.iucollectionalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.cyvinex.iucollectionalbum.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.cyvinex.iucollectionalbum.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                loadingFile = "";
            }

        }
        if (updaterReceiver == null)
        {
            // Results from AudioCacheUpdater for maps that are not current.
            IntentFilter updaterIntentFilter = new IntentFilter("com.cyvinex.iucollectionalbum.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.cyvinex.iucollectionalbum.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.cyvinex.iucollectionalbum.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
        }
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Applies downloader events to the current map and the download counters. Each branch acts
     * when the broadcast's cache file name equals currentFile, or when the current map already
     * contains the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String intentCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A missing file name extra makes this false, so only the current map's own entries
            // then decide.
            boolean isIntentForCurrentFile = (intentCacheFilename != null && intentCacheFilename.equals(currentFile));
            if ("com.cyvinex.iucollectionalbum.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                // trackDownload is called again so the URI counts as tracked even if its download
                // was not started through download().
                if (fromUri != null && fromUri.length() > 0 && (isIntentForCurrentFile || cache.contains(fromUri)))
                {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    trackDownload(fromUri);

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_DOWNLOADING);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            if ("com.cyvinex.iucollectionalbum.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isIntentForCurrentFile || cache.contains(fromUri))
                    {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The cached flag is set before the status change that is relayed to
                        // listeners.
                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // Autoplay fires only if the broadcast carries the flag and a
                        // PendingIntent; a cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) { }
                            }
                        }
                        // Only decrement if the download was known to have started
                        boolean decrement = isIntentForCurrentFile || isDownloading(fromUri);
                        // The URI leaves tracking whether or not the count is lowered.
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // For example, with two downloads running, one finishing takes the count
                        // from 2 to 1 and the notification stays. The last one takes it from 1 to
                        // 0, any pending save starts, and the notification is removed.
                        if (decrement)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // This runs even when the current map also contained the URI, so a download
                    // for another cache file can update both maps.
                    if (!isIntentForCurrentFile)
                    {
                        // If it isn't for the current cache, ask AudioCacheUpdater to update that
                        // cache without making it current.
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (intentCacheFilename != null && !intentCacheFilename.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            toPath != null && !toPath.isEmpty())
                        {
                            Intent updaterIntent = new Intent("com.cyvinex.iucollectionalbum.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                                              getApplicationContext(), AudioCacheUpdater.class);
                            // All of the downloader's extras are copied, and then the file name,
                            // key and path are set explicitly. The updater receiver reads autoplay
                            // extras from the updater's SAVED broadcast.
                            if (intent != null) updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, intentCacheFilename);
                            updaterIntent.putExtra(EXTRA_KEY, fromUri);
                            updaterIntent.putExtra(EXTRA_PATH, toPath);

                            // Started as a foreground service, like the saver, so it can be
                            // started on API 26 and later.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("com.cyvinex.iucollectionalbum.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0 && (isIntentForCurrentFile || cache.contains(fromUri)))
                {
                    // Both byte counts default to 0 when missing.
                    long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0L);
                    long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0L);

                    String title = "";

                    // Show only the file name of the target path
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Only the last path segment is shown; for example, /data/cache/song.mp3
                    // becomes song.mp3. A backslash is tried only when there is no forward slash,
                    // and a path with neither is shown whole.
                    if (toPath != null)
                    {
                        title = toPath;
                        int slashIndex = title.lastIndexOf('/');
                        if (slashIndex < 0) slashIndex = title.lastIndexOf('\\');
                        if (slashIndex >= 0)
                        {
                            title = title.substring(slashIndex + 1);
                        }
                    }

                    NotificationCompat.Builder builder = buildNotification();
                    // The total goes in as the maximum and the downloaded bytes as the current
                    // value of a determinate bar.
                    Notification notification =
                        builder.setContentText(title)
                               .setProgress((int) totalBytes, (int) progressBytes, false)
                               .build();
                    // Posting under the foreground notification's ID replaces it in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.cyvinex.iucollectionalbum.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0 && (isIntentForCurrentFile || cache.contains(fromUri)))
                {
                    // The status changes even for an untracked URI; only the counter update
                    // depends on tracking or on the file name matching.
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    // Same accounting as a finished download, but with no DOWNLOADED broadcast.
                    if (isIntentForCurrentFile || isDownloading(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.cyvinex.iucollectionalbum.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0 && (isIntentForCurrentFile || cache.contains(fromUri)))
                {
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // With a message, the error is rebroadcast with the message and the URI;
                    // without one, the plain broadcastError form is used, which carries neither.
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        broadcastIntent.putExtra(EXTRA_FILE, fromUri);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else broadcastError();

                    // The counter update follows the same rule as the DOWNLOADED and CANCELLED
                    // branches.
                    if (isIntentForCurrentFile || isDownloading(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Finishes the bookkeeping for downloads recorded by AudioCacheUpdater in a cache file other
     * than the current one; the current map is not changed here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.cyvinex.iucollectionalbum.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    // Autoplay fires when the updater's broadcast carries the flag and a
                    // PendingIntent that is still valid.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) { }
                        }
                    }
                    // DOWNLOADED is broadcast on both branches, but only a tracked key also lowers
                    // the count, so an untracked key cannot push it down.
                    if (isDownloading(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else broadcastDownloaded(key, path);
                }
            }
            else if ("com.cyvinex.iucollectionalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0)
                {
                    // Untracked keys are ignored, and no broadcast is sent.
                    if (isDownloading(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.cyvinex.iucollectionalbum.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra(EXTRA_KEY);
                // Unlike the downloader's ERROR branch, no error broadcast is sent; only tracked
                // keys adjust the counters.
                if (key != null && key.length() > 0 && isDownloading(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /** Handle the results of loading a cache file. */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
       @Override
       public void onReceive(Context context, Intent intent)
       {
           String action = intent.getAction();

           // LOADED comes in two forms: a merge result requested by loadCache, and a plain load of
           // the current file requested through loadFile. A plain load for any other file is
           // ignored.
           if ("com.cyvinex.iucollectionalbum.AudioCacheLoader.broadcast.LOADED".equals(action))
           {
               String file = intent.getStringExtra(EXTRA_FILENAME);
               if (file != null && file.length() > 0)
               {
                   if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
                   {
                       boolean doBroadcast = false;
                       // A merge of the current file itself is ignored; loadCache never asks for
                       // one.
                       if (!file.equals(currentFile))
                       {
                           // If getCache finds no map for the loaded key, nothing is merged or
                           // broadcast.
                           AudioCacheMap secondaryCache = getCache(file);
                           if (secondaryCache != null)
                           {
                               secondaryCache.deleteListener = cacheListener;
                               secondaryCache.statusListener = relayListener;
                               // The loaded map takes in the current map's items and then replaces
                               // it, so items from both end up in the current map.
                               if (secondaryCache != cache && cache != null)
                                   secondaryCache.mergeFrom(cache);

                               cache = secondaryCache;

                               // The merged map is registered under currentFile, not under the
                               // loaded key, because it now stands for the current file.
                               putCache(currentFile, cache);
                               // getFileStreamPath resolves the key inside the app's private files
                               // directory, and the file is deleted only if it exists there.
                               File myFile = getFileStreamPath(file);
                               String path = myFile.getAbsolutePath();
                               if (myFile.exists())
                               {
                                   DeleteFileTask.Listener deleteFileListener =
                                       new DeleteFileTask.Listener()
                                       {
                                           @Override
                                           public final void onDeleted(boolean ok)
                                           {
                                               // The result is not needed
                                           }
                                       };
                                   DeleteFileTask deleteTask = new DeleteFileTask(deleteFileListener);
                                   deleteTask.execute(path);
                               }
                               // Marking the key stops loadCache from asking for the same merge
                               // again once its file has been deleted.
                               markNotFound(AudioCacheService.this, file);

                               // The merged file is gone, so drop it from the global collection
                               if (file.length() > 0 && caches != null)
                                   caches.remove(file);

                               doBroadcast = true;
                           }
                       }
                       if (doBroadcast)
                       {
                           // Stamping the change time makes the merged map count as unsaved, so
                           // the next saveIfChanged saves it under currentFile.
                           lastChangeTime = System.currentTimeMillis();
                           broadcastLoaded(file);
                       }
                   }
                   else if (file.equals(currentFile))
                   {
                       // Make the loaded cache current
                       switchCache(file, true);

                       if (file.equals(pendingFile)) pendingFile = "";

                       // As with a merge, the loaded state is treated as unsaved.
                       lastChangeTime = System.currentTimeMillis();
                       broadcastLoaded(file);
                       // loadingFile is cleared on this branch only after the loaded map is
                       // current; a plain LOADED result for another file leaves it set, and
                       // loadFile then refuses that key.
                       loadingFile = "";
                   }
               }
           }
           else if ("com.cyvinex.iucollectionalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action))
           {
               String file = intent.getStringExtra(EXTRA_FILENAME);
               // Acts only on the load in flight; merge requests from loadCache do not set
               // loadingFile.
               if (file != null && file.equals(loadingFile))
               {
                   broadcastCancelled(file);
                   loadingFile = "";
               }
           }

           else if ("com.cyvinex.iucollectionalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
           {
               String file = intent.getStringExtra(EXTRA_FILENAME);
               // A missing merge source is remembered so loadCache does not ask for it again; a
               // missing current file is reported as an error and ends the load.
               if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
               {
                   markNotFound(AudioCacheService.this, file);
               }
               else if (file != null && file.equals(loadingFile))
               {
                   broadcastError();
                   loadingFile = "";
               }
           }

           else if ("com.cyvinex.iucollectionalbum.AudioCacheLoader.broadcast.ERROR".equals(action))
           {
               String file = intent.getStringExtra(EXTRA_FILENAME);
               // Errors in merge loads cause no broadcast and no state change.
               if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
               {
                   if (file != null && file.equals(loadingFile))
                   {
                       broadcastError();
                       loadingFile = "";
                   }
               }
           }
       }
    }

    /** Handle the stop/success/error. */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Each of the three results acts only on the save in flight, clears savingFile so that
            // key can be saved again, and then starts any pending load.
            if ("com.cyvinex.iucollectionalbum.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(savingFile))
                {
                    // This save time is compared with lastChangeTime in hasPendingSave. It is the
                    // time the save started, so changes made while it ran are still unsaved.
                    lastSaveTime = saveStartTime;
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, file);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.cyvinex.iucollectionalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(savingFile))
                {
                    // A cancelled or failed save leaves lastSaveTime unchanged, so hasPendingSave
                    // stays true and the next saveIfChanged tries again.
                    broadcastCancelled(file);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            else if ("com.cyvinex.iucollectionalbum.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(savingFile))
                {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /** Service lifecycle */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The intent and its action must not be null. START_NOT_STICKY, returned below, means the
        // system does not restart a killed service with a null intent.
        String action = intent.getAction();

        if (action.equals(ACTION_START))
        {
            // Starting the service is all that is needed
        }
        else if (action.equals(ACTION_SAVE_CACHE))
        {
            String key = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty file name falls back to currentFile; if that is empty too,
            // startSaver ignores the request.
            if ((key == null || key.length() == 0) && currentFile != null && currentFile.length() > 0)
                key = currentFile;
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With EXTRA_ONLY_IF_CHANGED, a save happens only while changes are pending; without
            // it the save is unconditional apart from startSaver's own checks.
            if (!onlyIfChanged || hasPendingSave())
                saveCache(key);
        }

        else if (action.equals(ACTION_LOAD_CACHE))
        {
            String key = intent.getStringExtra(EXTRA_FILENAME);
            if ((key == null || key.length() == 0) && currentFile != null && currentFile.length() > 0)
                key = currentFile;
            // The same fallback applies, and loadFile ignores an empty key or one that is already
            // loading.
            loadFile(key);
        }

        else if (action.equals(ACTION_SET_ITEM))
        {
            // Nothing to do here
        }

        else if (action.equals(ACTION_DOWNLOAD))
        {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // EXTRA_OVERWRITE here becomes download's forceRedownload flag.
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE))
        {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // The return value is not used; the outcome is reported through broadcasts.
            deleteCached(fromUri);
        }

        return(START_NOT_STICKY);
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so helper results that arrive after this point are not
        // handled by this instance.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFile was reset above, so this final save is not skipped even if a save for the
        // same key was running. Its result cannot reach the saver receiver, which is no longer
        // registered.
        saveIfChanged();
        if (cache != null)
        {
            // The map may remain in the static registry after the service is gone, so its
            // listeners are cleared; switchCache attaches them again if the map is picked up
            // later.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }
}
