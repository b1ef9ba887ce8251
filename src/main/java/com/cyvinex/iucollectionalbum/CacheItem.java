/*
 * Mutable record of one cache entry, starting as READY, not cached, progress 0 and an empty path.
 */
package com.cyvinex.iucollectionalbum;

/** One entry of the audio cache. */
public class CacheItem
{
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    /** True when the file at path holds the downloaded track. */
    public boolean cached;
    public int progress;
    public String path = "";

    /**
     * Returns a new instance on each call, so changing it never affects another entry.
     */
    public static CacheItem empty()
    {
        return(new CacheItem());
    }
}
