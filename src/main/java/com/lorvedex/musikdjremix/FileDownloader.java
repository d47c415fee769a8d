/*
 * Runs download requests one at a time on the IntentService worker thread, streaming an HTTP
 * response into a file and reporting each stage as a local broadcast. onStartCommand records
 * cancels in cancelTimes before the queue reaches them, and onHandleIntent checks that map before
 * connecting and before writing each chunk. A request produces DOWNLOADING, then PROGRESS at most
 * every half second, then DOWNLOADED, CANCELLED or ERROR; reply() copies every request extra into
 * each broadcast so listeners can match it to their request.
 */
package com.lorvedex.musikdjremix;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after the other. Every broadcast carries all extras
 * of its request (AUDIO_CACHE_FILENAME, FROM_URI, TO_PATH, AUTOPLAY, AUTOPLAY_INTENT ...).
 */
public class FileDownloader extends IntentService
{
    /**
     * Used for both connecting and each read, so a stalled server ends in a timeout IOException
     * and an ERROR broadcast.
     */
    private static final int TIMEOUT_MILLIS = 30000;
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Cancel time by FROM_URI. A request made at or before its key's cancel time is dropped, or
     * stopped while it runs.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // action.CANCEL is noted here, on the main thread, so that it reaches a running download;
        // it then passes through the queue as a no-op.
        if ((intent != null) && "com.lorvedex.musikdjremix.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A cancel without FROM_URI has nothing to key on and is ignored. A missing TIMESTAMP
            // takes the current time, cancelling every request for that uri stamped up to now.
            String key = intent.getStringExtra("com.lorvedex.musikdjremix.extra.FROM_URI");
            if (key != null)
                cancelTimes.put(key, intent.getLongExtra("com.lorvedex.musikdjremix.extra.TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if ((intent == null) || "com.lorvedex.musikdjremix.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        String fromUri = intent.getStringExtra("com.lorvedex.musikdjremix.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.lorvedex.musikdjremix.extra.TO_PATH");
        if ((fromUri == null) || (toPath == null))
            return;
        // A request cancelled while it waited in the queue gets CANCELLED before any connection is
        // made.
        if (isCancelled(intent)) {
            send(reply(intent, "com.lorvedex.musikdjremix.FileDownloader.broadcast.CANCELLED"));
            return;
        }
        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String accept = intent.getStringExtra("com.lorvedex.musikdjremix.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status outside 2xx, such as 404, ends in ERROR carrying the code and the
            // server's message.
            if ((code < 200) || (code >= 300)) {
                sendError(intent, getString(R.string.download_http_error, code, connection.getResponseMessage()));
                return;
            }
            String mimeType = connection.getContentType();
            if (mimeType != null) {
                int pos = mimeType.indexOf(';');
                // Parameters are cut and the type lower-cased for comparison: "Audio/MPEG;
                // charset=x" becomes "audio/mpeg".
                mimeType = ((pos >= 0) ? mimeType.substring(0, pos) : mimeType).trim().toLowerCase(Locale.US);
                ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.lorvedex.musikdjremix.extra.UNACCEPTABLE_MIME_TYPES");
                // The list must hold bare lower-case types for contains() to match. Without a
                // Content-Type header the check is skipped.
                if ((unacceptable != null) && unacceptable.contains(mimeType)) {
                    sendError(intent, getString(R.string.download_unacceptable_type, mimeType));
                    return;
                }
            }
            // -1 when the server sends no length; it goes out unchanged as TOTAL_BYTES.
            long totalBytes = connection.getContentLengthLong();
            send(reply(intent, "com.lorvedex.musikdjremix.FileDownloader.broadcast.DOWNLOADING"));

            long progressBytes = 0;
            long nextProgress = 0;
            byte[] buffer = new byte[8192];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked before each chunk is written, so a cancel stops the download within
                    // one read. The partial file is removed before CANCELLED is sent.
                    if (isCancelled(intent)) {
                        out.close();
                        file.delete();
                        send(reply(intent, "com.lorvedex.musikdjremix.FileDownloader.broadcast.CANCELLED"));
                        return;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = SystemClock.elapsedRealtime();
                    // Example: with reads at 0, 200, 600 and 1100 ms, PROGRESS goes out at 0, 600
                    // and 1100 ms. Each broadcast sets the next due time 500 ms later, and a
                    // starting value of zero makes the first chunk always report.
                    if (now >= nextProgress) {
                        nextProgress = now + PROGRESS_INTERVAL_MILLIS;
                        Intent progress = reply(intent, "com.lorvedex.musikdjremix.FileDownloader.broadcast.PROGRESS");
                        progress.putExtra("com.lorvedex.musikdjremix.extra.PROGRESS_BYTES", progressBytes);
                        progress.putExtra("com.lorvedex.musikdjremix.extra.TOTAL_BYTES", totalBytes);
                        send(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Sent only after both streams closed without error, so listeners see a complete file.
            send(reply(intent, "com.lorvedex.musikdjremix.FileDownloader.broadcast.DOWNLOADED"));
        } catch (IOException e) {
            // A partial file must not pass for a cached one.
            file.delete();
            sendError(intent, e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private boolean isCancelled(Intent intent)
    {
        Long cancelTime = cancelTimes.get(intent.getStringExtra("com.lorvedex.musikdjremix.extra.FROM_URI"));
        // A request with no TIMESTAMP counts as 0 and so is cancelled by any recorded cancel of
        // its uri. A request stamped after the cancel time runs normally.
        return (cancelTime != null) && (cancelTime >= intent.getLongExtra("com.lorvedex.musikdjremix.extra.TIMESTAMP", 0));
    }

    private Intent reply(Intent request, String action)
    {
        Intent reply = new Intent(action);
        reply.addCategory("android.intent.category.DEFAULT");
        reply.putExtras(request);
        return reply;
    }

    private void sendError(Intent request, String message)
    {
        Intent error = reply(request, "com.lorvedex.musikdjremix.FileDownloader.broadcast.ERROR");
        error.putExtra("com.lorvedex.musikdjremix.extra.ERROR_MESSAGE", message);
        send(error);
    }

    private void send(Intent intent)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
