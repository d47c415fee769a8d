/*
 * A plain holder for the artist, album and year read from a track.
 */
package com.lorvedex.musikdjremix;

/**
 * Tags read from a track; a missing tag is null.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
