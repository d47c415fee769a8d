/*
 * Answers two build-time switches from constants. isAllowed() reports whether caching is on, and
 * isDownloadAllowed() also needs AUTO_DOWNLOAD, so turning caching off turns off automatic
 * downloads too.
 */
package com.lorvedex.musikdjremix;

/**
 * Build-time settings of the track cache.
 */
public final class CacheSettings {

    private static final boolean CACHE_ENABLED = true;
    private static final boolean AUTO_DOWNLOAD = true;

    private CacheSettings() {
    }

    /**
     * Tracks may be downloaded into, and deleted from, the cache, and cached files are trusted.
     */
    public static boolean isAllowed() {
        return CACHE_ENABLED;
    }

    /**
     * Queued downloads are started again when a screen syncs with the cache.
     */
    public static boolean isDownloadAllowed() {
        return CACHE_ENABLED && AUTO_DOWNLOAD;
    }
}
