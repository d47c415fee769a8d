/*
 * Fills the screen's track-info fields for an item when no tag data is used, then shows the
 * track-info dialog.
 */
package com.lorvedex.musikdjremix;

final class Audio507744TrackInfoRunnable implements Runnable {
    final Audio507744 audio;
    private final AudioItem item;

    Audio507744TrackInfoRunnable(Audio507744 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same as the tag path but with no tag. Only the title and description come from the item,
        // and all other fields are blanked.
        this.audio.removeDialog(Audio507744.DLG_GETTING_TRACK_INFO);
        this.audio.stopBlinking();
        // Unlike the tag path, the refresh animation starts here before the fields are filled;
        // either way it runs before showDialog.
        this.audio.startRefreshAnimation();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The playlist is refreshed and showingTrackInfo is set before showDialog, in the same
        // order as the tag path.
        this.audio.refreshPlaylist();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio507744.DLG_TRACK_INFO);
    }
}
