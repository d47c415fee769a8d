/*
 * Holds a stream's listener counts and bitrate in public fields that callers fill in, plus a song
 * title fixed at construction.
 */
package com.lorvedex.musikdjremix;

/**
 * Figures of a live stream's status page. empty() is one shared instance that callers compare
 * with ==, meaning "no figures".
 */
public class StreamStats {

    /**
     * Its title is null; because it is shared, its fields must stay unset.
     */
    private static final StreamStats EMPTY = new StreamStats(null);

    public int onlineStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String currentSong;

    public StreamStats(String currentSong) {
        this.currentSong = currentSong;
    }

    public static StreamStats empty() {
        return EMPTY;
    }

    public String getCurrentSong() {
        return currentSong;
    }
}
