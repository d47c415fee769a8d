/*
 * Saves one cache map per request on the IntentService worker thread, after onStartCommand has put
 * the service in the foreground. onHandleIntent takes the FILENAME extra and looks up the map that
 * AudioCacheService keeps under that name. It writes that map to the file of the same name and
 * sends exactly one local broadcast with the outcome, whatever happens.
 */
package com.lorvedex.musikdjremix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.registerCache) to that file in the
 * app's files folder. Answers SAVED, CANCELLED (no map registered) or ERROR, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started with startForegroundService, so the service must go foreground.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(getString(R.string.audio_cache_saving)).build());
        // The base class queues the intent for onHandleIntent and stops the service once its queue
        // is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.lorvedex.musikdjremix.extra.FILENAME");
        // A null result means nothing is registered under that name. That is reported as
        // CANCELLED, not as an error, and no file is touched.
        AudioCacheMap cache = AudioCacheService.lookupCache(filename);
        String action;
        if (cache == null) {
            action = "com.lorvedex.musikdjremix.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                // getFileStreamPath resolves the bare name inside the app's private files folder,
                // so the registry key and the file name are the same string.
                cache.writeTo(getFileStreamPath(filename));
                action = "com.lorvedex.musikdjremix.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
                action = "com.lorvedex.musikdjremix.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory("android.intent.category.DEFAULT");
        // The filename travels back so a listener can tell which of several queued saves has
        // finished.
        reply.putExtra("com.lorvedex.musikdjremix.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
