/*
 * Marks one key of a named cache file as downloaded and rewrites that file. The key is set cached,
 * given the downloaded path and the DOWNLOADED status. If AudioCacheService has that map
 * registered, the live map is changed and written. Otherwise a copy is read from the file, changed
 * and written back. Like AudioCacheSaver, it runs in the foreground and ends with a local SAVED or
 * ERROR broadcast.
 */
package com.cyvinex.iucollectionalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/** Records a finished download in a cache file that is not current, without making it
 *  current. */
public class AudioCacheUpdater extends IntentService
{
    private static final String ACTION_SET_DOWNLOADED = "com.cyvinex.iucollectionalbum.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String ACTION_BROADCAST_SAVED = "com.cyvinex.iucollectionalbum.AudioCacheUpdater.broadcast.SAVED";
    private static final String ACTION_BROADCAST_ERROR = "com.cyvinex.iucollectionalbum.AudioCacheUpdater.broadcast.ERROR";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.cyvinex.iucollectionalbum.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.cyvinex.iucollectionalbum.extra.KEY";
    private static final String EXTRA_PATH = "com.cyvinex.iucollectionalbum.extra.PATH";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Reuses the saver's foreground notification, so this service meets the
        // startForegroundService deadline in the same way.
        AudioCacheSaver.startInForeground(this);
        return(super.onStartCommand(intent, flags, startId));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action is dropped without a broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String action = ACTION_BROADCAST_ERROR;
        try
        {
            // The registered map where there is one, so it stays in step with the file.
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            // A failed read throws IOException and ends in the ERROR broadcast with nothing
            // written.
            if (cache == null) cache = AudioCacheMap.read(this, fileName);
            cache.setCached(key, true);
            cache.setPath(key, intent.getStringExtra(EXTRA_PATH));
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            // With a registered map, the change is already in memory even if this write fails and
            // ERROR is sent.
            cache.write(this, fileName);
            action = ACTION_BROADCAST_SAVED;
        }
        catch (IOException e) { }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the file name, key and path from the request, so a receiver can match the reply
        // to its key.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
