/*
 * A single playable track, passed between screens and the service inside Intents through
 * Parcelable. Its TrackType decides how url is used: AudioService opens an asset relative to the
 * playlist folder, and hands any other url straight to MediaPlayer. Downloading and sharing are
 * also allowed or refused by type. For playback, identity is type, url and title only, so items
 * that differ only in artist, album, year or description count as the same track.
 */
package com.lorvedex.musikdjremix;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an asset shipped in the app (url relative to the playlist folder), a
 * remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        ASSET, REMOTE, LIVE;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /**
         * Reads an entry of a screen's track_types array ("asset", "remote" or "live").
         */
        static TrackType parse(String text) {
            // Upper-casing with Locale.US avoids locale-specific case rules, so " live " still
            // maps to LIVE. An unknown word makes valueOf throw IllegalArgumentException.
            return valueOf(text.trim().toUpperCase(Locale.US));
        }
    }

    public String title;
    public String description;
    public String url;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    AudioItem(String title, String description, String url, TrackType type) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.type = type;
    }

    /**
     * A new item that is the same as no real track.
     */
    public static AudioItem empty() {
        // Type is REMOTE rather than null, because writeToParcel calls type.name() and needs a
        // non-null type.
        return new AudioItem(null, null, null, TrackType.REMOTE);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // a == b covers two nulls; a null compared with a non-null gives false.
        return a == b || a != null && a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        // Description, artist, album and year are not compared, so AudioService resumes, rather
        // than restarts, a track whose only change is its metadata.
        return other != null && type == other.type && equal(url, other.url)
                && equal(title, other.title);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Only remote files can be downloaded; assets are local and a live stream never ends.
     */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /**
     * Remote files and live streams have a url worth sharing; an asset's url is a bare file name.
     */
    public boolean hasShareableUrl() {
        return type != TrackType.ASSET && url != null && url.length() > 0;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(url);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields are read in exactly the order writeToParcel wrote them: title, description
            // and url through the constructor, then artist, album and year, and type last.
            // Reordering either side would mix the fields up.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // The enum is restored by valueOf from the name written by type.name().
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
