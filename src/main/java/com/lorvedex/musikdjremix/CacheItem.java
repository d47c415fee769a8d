/*
 * Holds one cache entry's state as public fields: a Status value, whether the file is present, and
 * its file name within the cache directory; empty() returns a fresh entry with NONE, no file and
 * available false.
 */
package com.lorvedex.musikdjremix;

/**
 * One entry of the audio cache: the state of a track and the name of its downloaded file.
 */
public class CacheItem
{
    public enum Status
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * available is set once the file is downloaded and present; the screens clear it when the
     * file is gone.
     */
    public boolean available;
    /**
     * fileName is the file's name inside the cache directory, "" when the entry has no file.
     */
    public String fileName = "";
    public Status status = Status.NONE;

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
