/*
 * Shows a track's tag data once it arrives. It closes the progress dialog and stops blinking,
 * copies title and description from the item and artist, album and year from the tag into the
 * screen's track-info fields, then refreshes the playlist and opens the track-info dialog.
 */
package com.lorvedex.musikdjremix;

final class Audio507744TrackInfoCallback implements TrackInfoHandler {
    final Audio507744 audio;
    private final AudioItem item;

    Audio507744TrackInfoCallback(Audio507744 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(Audio507744.DLG_GETTING_TRACK_INFO);
        this.audio.stopBlinking();
        // The title always comes from the item, never from the tag.
        this.audio.trackInfoTitle = this.item.title;
        // A null tag blanks artist, album and year, so values from an earlier track are not kept.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // All track-info fields and showingTrackInfo are set before showDialog(DLG_TRACK_INFO) is called.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshPlaylist();
        this.audio.showingTrackInfo = true;
        this.audio.startRefreshAnimation();
        this.audio.showDialog(Audio507744.DLG_TRACK_INFO);
    }
}
