/*
 * Passes the result of a metadata fetch for one item back to the screen: stream stats go to
 * showTrackInfo together with that item, and some errors record the failing url.
 */
package com.lorvedex.musikdjremix;

final class Audio507744TrackInfoListener implements MetadataFetchTask.Listener {
    final Audio507744 audio;
    final AudioItem item;

    Audio507744TrackInfoListener(Audio507744 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStreamStats(StreamStats streamStats) {
        this.audio.showTrackInfo(this.item, streamStats);
    }

    @Override
    public final void onError(String response, int code) {
        // Only codes -3 and -1 keep the stream url in lastBadStatusUrl. Every other code is ignored.
        if (code == -3 || code == -1) {
            this.audio.lastBadStatusUrl = response;
        }
    }
}
