package com.lorvedex.musikdjremix;

final class Audio507744$16 implements MetadataFetchTask.Listener {
    final Audio507744 this$0;
    final AudioItem item;

    Audio507744$16(Audio507744 audio507744, AudioItem audioItem) {
        this.this$0 = audio507744;
        this.item = audioItem;
    }

    @Override
    public final void onStreamStats(StreamStats streamStats) {
        this.this$0.showTrackInfo(this.item, streamStats);
    }

    @Override
    public final void onError(String content, int statusCode) {
        // Only codes -3 and -1 keep the stream url in lastBadHtml. Every other code is ignored.
        if (statusCode == -3 || statusCode == -1) {
            this.this$0.lastBadHtml = content;
        }
    }
}
