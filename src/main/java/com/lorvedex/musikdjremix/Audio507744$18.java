package com.lorvedex.musikdjremix;

final class Audio507744$18 implements Runnable {
    final Audio507744 this$0;
    private final AudioItem item;

    Audio507744$18(Audio507744 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same as the tag path but with no tag. Only the title and description come from the item,
        // and all other fields are blanked.
        this.this$0.removeDialog(3);
        this.this$0.stopBlinking();
        this.this$0.startRefreshAnimation();
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.refreshPlaylist();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
