/*
 * Callback through which a caller receives the tags that were read.
 */
package com.lorvedex.musikdjremix;

/**
 * Receives the tags read by AssetInfoTask or HttpInfoLoader; info is null when the file has none.
 */
interface TrackInfoHandler {
    void onTrackInfo(TrackInfo info);
}
