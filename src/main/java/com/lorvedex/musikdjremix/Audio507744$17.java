package com.lorvedex.musikdjremix;

final class Audio507744$17 implements TrackInfoHandler {
    final Audio507744 this$0;
    private final AudioItem item;

    Audio507744$17(Audio507744 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo audioItemTag) {
        this.this$0.removeDialog(3);
        this.this$0.stopBlinking();
        this.this$0.trackInfoTitle = this.item.title;
        // A null tag blanks artist, album and year, so values from an earlier track are not kept.
        if (audioItemTag != null) {
            this.this$0.trackInfoArtist = audioItemTag.artist;
            this.this$0.trackInfoAlbum = audioItemTag.album;
            this.this$0.trackInfoYear = audioItemTag.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // All track-info fields and showingTrackInfo are set before showDialog(2) is called.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.refreshPlaylist();
        this.this$0.showingTrackInfo = true;
        this.this$0.startRefreshAnimation();
        this.this$0.showDialog(2);
    }
}
