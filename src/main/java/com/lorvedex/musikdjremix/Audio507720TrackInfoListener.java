/*
 * Relays the result of a stream metadata fetch for one AudioItem of an Audio507720 screen.
 * Statistics go to showTrackInfo, and the response of some errors is stored in lastBadStatusUrl.
 */
package com.lorvedex.musikdjremix;

final class Audio507720TrackInfoListener implements MetadataFetchTask.Listener
{
    final Audio507720 audio;
    final AudioItem item;

    Audio507720TrackInfoListener(Audio507720 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Forwards stream statistics for this item to the activity.
     */
    @Override
    public final void onStreamStats(StreamStats stats)
    {
        audio.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String response, int code)
    {
        // Only codes -3 and -1 keep the stream url they carry; every other code is ignored.
        if (code == -3 || code == -1)
        {
            // Overwrites any earlier value, so only the latest such response is kept.
            audio.lastBadStatusUrl = response;
        }
    }
}
