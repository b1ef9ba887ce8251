/*
 * Runs as a foreground IntentService that writes one registered audio cache map to its file per
 * request. The map comes from AudioCacheService.getCache under the name in EXTRA_FILENAME. The
 * write runs on the single worker thread. Each request ends in a local SAVED or ERROR broadcast
 * that carries the same file name, so a receiver can tell which save finished.
 */
package com.cyvinex.iucollectionalbum;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/** Writes the map registered under EXTRA_FILENAME to that file. */
public class AudioCacheSaver extends IntentService
{
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    private static final String ACTION_BROADCAST_SAVED = "com.cyvinex.iucollectionalbum.AudioCacheSaver.broadcast.SAVED";
    private static final String ACTION_BROADCAST_ERROR = "com.cyvinex.iucollectionalbum.AudioCacheSaver.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.cyvinex.iucollectionalbum.extra.FILENAME";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Called before the request is queued, so every start, even one with a null intent,
        // reaches startForeground in time.
        startInForeground(this);
        return(super.onStartCommand(intent, flags, startId));
    }

    /** For a service started with startForegroundService, which must call startForeground soon.
     *  The channel is created by AudioCacheService. */
    static void startInForeground(Service service)
    {
        // AudioCacheUpdater uses the same notification id and channel, so both services show the
        // same download icon.
        service.startForeground(R.id.audio_download_notification,
                                new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL_ID)
                                    .setSmallIcon(android.R.drawable.stat_sys_download)
                                    .build());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) return;
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // ERROR is the default, so a missing map and a failed write are reported the same way.
        String action = ACTION_BROADCAST_ERROR;
        // A null result means no map is registered under this name, so nothing is written.
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        if (cache != null)
        {
            try
            {
                cache.write(this, fileName);
                // Set only after write returns, so a thrown IOException leaves ERROR in place; the
                // exception itself is not passed on.
                action = ACTION_BROADCAST_SAVED;
            }
            catch (IOException e) { }
        }
        Intent broadcastIntent = new Intent(action);
        // Receivers must register a filter that includes CATEGORY_DEFAULT to match this broadcast.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
