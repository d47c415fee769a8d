/*
 * Loads a saved cache map on a background worker and reports the outcome through a local
 * broadcast. Each request intent names a file in the app's private files folder. The reply echoes
 * that name and the MERGE_AND_DELETE flag, so the receiver knows which map was registered and what
 * it asked to do with it.
 */
package com.lorvedex.musikdjremix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder into a map and registers it under
 * that name (AudioCacheService.registerCache). Answers LOADED, FILE_NOT_FOUND or ERROR, each with
 * FILENAME and MERGE_AND_DELETE as requested.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.lorvedex.musikdjremix.extra.FILENAME");
        // getFileStreamPath resolves the name inside the app's private files folder, so a bare
        // file name is expected here.
        File file = getFileStreamPath(filename);
        String action;
        if (!file.exists()) {
            action = "com.lorvedex.musikdjremix.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(file));
                action = "com.lorvedex.musikdjremix.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                action = "com.lorvedex.musikdjremix.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory("android.intent.category.DEFAULT");
        reply.putExtra("com.lorvedex.musikdjremix.extra.FILENAME", filename);
        reply.putExtra("com.lorvedex.musikdjremix.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.lorvedex.musikdjremix.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
