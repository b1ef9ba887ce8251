/*
 * Background service that reads a saved AudioCacheMap from an app private file, hands it to
 * AudioCacheService.putCache and reports the outcome as a local broadcast. The broadcast carries
 * the file name and echoes the request's merge-and-delete flag, default false, so its receiver
 * knows what was asked.
 */
package com.cyvinex.iucollectionalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Reads the cache file EXTRA_FILENAME and registers the map under that name. */
public class AudioCacheLoader extends IntentService
{
    private static final String ACTION_BROADCAST_LOADED = "com.cyvinex.iucollectionalbum.AudioCacheLoader.broadcast.LOADED";
    private static final String ACTION_BROADCAST_FILE_NOT_FOUND = "com.cyvinex.iucollectionalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String ACTION_BROADCAST_ERROR = "com.cyvinex.iucollectionalbum.AudioCacheLoader.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.cyvinex.iucollectionalbum.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.cyvinex.iucollectionalbum.extra.MERGE_AND_DELETE";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent carries no file name, so nothing is read and nothing is broadcast.
        if (intent == null) return;
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        // FileNotFoundException is caught before IOException, its superclass; JSON and bad status
        // errors reach the second catch as IOException from read.
        try
        {
            AudioCacheService.putCache(fileName, AudioCacheMap.read(this, fileName));
            action = ACTION_BROADCAST_LOADED;
        }
        catch (FileNotFoundException e)
        {
            action = ACTION_BROADCAST_FILE_NOT_FOUND;
        }
        catch (IOException e)
        {
            action = ACTION_BROADCAST_ERROR;
        }
        Intent broadcastIntent = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT for this broadcast to match it.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE,
                                 intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
