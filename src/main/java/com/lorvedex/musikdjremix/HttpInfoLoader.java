/*
 * Fetches a remote file on the AsyncTask worker, passes its body and Content-Length to
 * readTrackInfo, and hands the resulting TrackInfo to the handler on the main thread. A non-200
 * status or any IOException gives null instead.
 */
package com.lorvedex.musikdjremix;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the ID3 tags of a remote file and hands them, or null, to its handler.
 */
class HttpInfoLoader extends InfoFetchTask<String> {

    private final TrackInfoHandler handler;

    HttpInfoLoader(TrackInfoHandler handler) {
        this.handler = handler;
    }

    @Override
    protected Object doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                InputStream in = connection.getInputStream();
                try {
                    // Content-Length is -1 when absent, and then readTrackInfo skips the ID3v1
                    // lookup at the end of the file.
                    return readTrackInfo(in, connection.getContentLength());
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        handler.onTrackInfo((TrackInfo) result);
    }
}
