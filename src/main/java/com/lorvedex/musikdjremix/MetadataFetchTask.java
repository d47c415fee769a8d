/*
 * Fetches a Shoutcast v1 status page on the worker thread and parses its seven comma-separated
 * fields into a StreamStats. On failure fail() stores a message and code in fields and returns
 * null. onPostExecute, on the main thread, then reports onError and still delivers the empty
 * stats.
 */
package com.lorvedex.musikdjremix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast v1 status page, 7.html beside the stream, whose body is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 * A page that can't be read or parsed goes to onError, and StreamStats.empty() is still handed on
 * so the dialog opens.
 */
class MetadataFetchTask extends InfoFetchTask<String> {

    interface Listener {
        void onStreamStats(StreamStats stats);

        /**
         * code -1: the page is not a status line; -2: it could not be read (response is the
         * error); -3: the server answered with an error status. -1 and -3 carry the stream's
         * url, so the screen can skip a page it knows to be bad.
         */
        void onError(String response, int code);
    }

    private final Listener listener;
    private String errorResponse;
    private int errorCode;

    MetadataFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... urls) {
        String body;
        try {
            URL stream = new URL(urls[0]);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Shoutcast v1 servers send the page only to browser user agents.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                int status = connection.getResponseCode();
                // A status of 400 or more is read from the error stream, which may be null;
                // readAll turns null into "".
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                body = readAll(in);
                if (status != HttpURLConnection.HTTP_OK) {
                    // The body is read before this check, but only a 200 is parsed.
                    return fail(urls[0], -3);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return fail(e.toString(), -2);
        }

        // Tags are stripped, then the split limit of 7 keeps commas inside the song title in the
        // last field: "<body>5,1,9,100,7,128,Artist - A, B</body>" gives the title "Artist - A,
        // B".
        String[] values = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return fail(urls[0], -1);
        }
        StreamStats stats = new StreamStats(values[6].trim());
        try {
            stats.currentListeners = Integer.parseInt(values[0].trim());
            stats.onlineStatus = Integer.parseInt(values[1].trim());
            stats.peakListeners = Integer.parseInt(values[2].trim());
            stats.maxListeners = Integer.parseInt(values[3].trim());
            stats.uniqueListeners = Integer.parseInt(values[4].trim());
            stats.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            // Any non-numeric count fails the whole page with -1, even though the title was read.
            return fail(urls[0], -1);
        }
        return stats;
    }

    private Object fail(String response, int code) {
        errorResponse = response;
        errorCode = code;
        return null;
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // ISO-8859-1 maps each byte to one char, so decoding cannot fail on any byte sequence.
            return out.toString("ISO-8859-1");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result == null) {
            listener.onError(errorResponse, errorCode);
            result = StreamStats.empty();
        }
        listener.onStreamStats((StreamStats) result);
    }
}
