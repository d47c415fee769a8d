/*
 * Records a finished download in a cache file other than the current one, on the IntentService
 * worker thread after onStartCommand has gone foreground. onHandleIntent ignores every intent
 * except SET_DOWNLOADED. It takes the map registered for that file if AudioCacheService has one,
 * else reads the file or starts an empty map. It then sets the key's path, flag and DOWNLOADED
 * status and writes the whole map back. The reply broadcast copies every extra of the request, so
 * the receiver gets its own autoplay data back.
 */
package com.lorvedex.musikdjremix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * action.SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME,
 * which is not the current one. The map registered under that name is used if there is one, else
 * the file is read (or a new map made), and the result is written back. Answers SAVED or ERROR
 * with all extras of the request (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT ...).
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Started with startForegroundService, so the service must go foreground.
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(getString(R.string.audio_cache_saving)).build());
        // The base class queues the intent for onHandleIntent and stops the service once its queue
        // is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent or any other action is dropped without sending any broadcast.
        if ((intent == null) || !"com.lorvedex.musikdjremix.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.lorvedex.musikdjremix.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lorvedex.musikdjremix.extra.KEY");
        String action;
        try {
            // getFileStreamPath throws IllegalArgumentException for a name containing a path
            // separator, which the catch below turns into an ERROR reply.
            File file = getFileStreamPath(filename);
            AudioCacheMap cache = AudioCacheService.lookupCache(filename);
            // A registered map is updated in place, so the written file also holds everything else
            // that map contains. Without one, the file's contents or a fresh empty map are the
            // base.
            if (cache == null)
                cache = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
            // All three changes are made before the single write, so the written file has the
            // path, the flag and the DOWNLOADED status together.
            cache.setPath(key, intent.getStringExtra("com.lorvedex.musikdjremix.extra.PATH"));
            cache.setFlagged(key, true);
            cache.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            cache.writeTo(file);
            action = "com.lorvedex.musikdjremix.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            action = "com.lorvedex.musikdjremix.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent reply = new Intent(action);
        reply.addCategory("android.intent.category.DEFAULT");
        // putExtras copies all of the request's extras, so the listener can act on KEY, PATH and
        // the autoplay data without having kept the request.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
