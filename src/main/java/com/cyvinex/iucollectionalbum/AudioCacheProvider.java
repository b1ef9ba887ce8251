/*
 * Declares what a client bound to the audio cache can call: per-entry loading and updates,
 * download control, and lookups by source URI, with StatusListener for status changes.
 */
package com.cyvinex.iucollectionalbum;

import android.app.PendingIntent;

/** What a bound client can ask of the audio cache. */
public interface AudioCacheProvider
{
    /**
     * Called with the URI of an entry and the CacheItem.Status it has just moved to.
     */
    interface StatusListener
    {
        void onStatusChanged(String uri, CacheItem.Status newStatus);
    }

    void loadCache(String key);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemFlag(String key, boolean flag);

    void setProgress(String key, int progress);

    boolean enqueueDownload(String fromUri);

    boolean download(String fromUri, boolean forceRedownload, boolean playAfterDownload,
                     PendingIntent playAfterDownloadIntent);

    void cancelDownload(String fromUri);

    boolean isInCache(String fromUri);

    boolean hasEntry(String fromUri);

    String getCachedPath(String fromUri);

    CacheItem getCacheItem(String fromUri);

    boolean deleteCached(String fromUri);

    void switchToFile(String newKey);
}
