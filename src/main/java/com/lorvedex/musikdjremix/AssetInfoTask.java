/*
 * Runs InfoFetchTask's readTrackInfo on an asset's input stream in the background and passes the
 * result to a TrackInfoHandler on the main thread.
 */
package com.lorvedex.musikdjremix;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the ID3 tags of an asset and hands them, or null, to its handler.
 */
class AssetInfoTask extends InfoFetchTask<AssetFileDescriptor> {

    private final TrackInfoHandler handler;

    AssetInfoTask(TrackInfoHandler handler) {
        this.handler = handler;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        try {
            // Only the first descriptor is used, and the caller must pass at least one. The
            // asset's length goes along with the stream.
            InputStream in = files[0].createInputStream();
            try {
                return readTrackInfo(in, files[0].getLength());
            } finally {
                // The finally block closes the stream whether readTrackInfo returns normally or
                // throws.
                in.close();
            }
        } catch (IOException e) {
            // An I/O failure reaches the handler as a null TrackInfo.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // The cast relies on doInBackground returning either a TrackInfo or null.
        handler.onTrackInfo((TrackInfo) result);
    }
}
