/*
 * Handles one request at a time on the IntentService worker thread. The extras name the track, its
 * asset folder and the RingtoneManager type, and onHandleIntent passes them through copyTrack,
 * addToMediaStore and setActualDefaultRingtoneUri in that order. A local broadcast follows every
 * request whatever happened, so a waiting screen always hears back. Its action is RINGTONE_SET
 * only when all three steps succeed, and ERROR otherwise.
 */
package com.lorvedex.musikdjremix;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track into the public folder of its sound type, adds it to the MediaStore as a
 * ringtone, notification or alarm sound, makes it that type's default and broadcasts RINGTONE_SET,
 * or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefixes the extra keys and both broadcast actions, so senders and receivers must use the
     * same prefixed strings.
     */
    private static final String PREFIX = "com.lorvedex.musikdjremix.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as ERROR and changes only after the new default is set, so any failure or a null
        // uri leaves it unchanged.
        String result = PREFIX + "ERROR";
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

            // Java evaluates getPublicDirectory before copyTrack starts, so an unsupported type
            // fails before any stream is opened.
            File file = copyTrack(item, folder, getPublicDirectory(type));
            Uri uri = addToMediaStore(file, item.title, type);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = PREFIX + "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(result);
        // A receiver's IntentFilter must list CATEGORY_DEFAULT as well as the action, because a
        // filter matches only if it has every category of the intent.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private static File getPublicDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS);
            case RingtoneManager.TYPE_ALARM:
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * The track comes from the assets (under the playlist folder), from the download cache, or
     * else from its url.
     */
    private File copyTrack(AudioItem item, String folder, File directory) throws IOException {
        InputStream in;
        HttpURLConnection connection = null;
        // The asset path is the url under the folder when one is given: folder "tones" and url
        // "bell.mp3" open "tones/bell.mp3", and a null or empty folder opens "bell.mp3".
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        } else {
            AudioCacheMap cache = AudioCacheService.lookupCache("audio_cache.dat");
            // A finished download is flagged available in the screens' cache, audio_cache.dat.
            File cached = cache != null && cache.getItem(item.url).available ? new File(cache.getFilePath(item.url)) : null;
            // The file's existence is checked too, so a cache entry flagged available whose file
            // is gone falls back to fetching the url.
            if (cached != null && cached.exists()) {
                in = new FileInputStream(cached);
            } else {
                connection = (HttpURLConnection) new URL(item.url).openConnection();
                int status = connection.getResponseCode();
                // Only 200 is accepted; the connection is closed here because the finally below
                // has not been reached yet.
                if (status != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    throw new IOException("HTTP " + status + " for " + item.url);
                }
                in = connection.getInputStream();
            }
        }

        if (!directory.isDirectory() && !directory.mkdirs()) {
            in.close();
            throw new IOException("Cannot create " + directory);
        }
        // Named after the url's last path segment, so a url ending in /tones/bell.mp3 writes
        // bell.mp3, and setting the same track again overwrites it.
        File file = new File(directory, Uri.parse(item.url).getLastPathSegment());
        // The output is closed before the input and the connection; a read or write error still
        // closes all of them and then reaches onHandleIntent.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
        return file;
    }

    private Uri addToMediaStore(File file, String title, int type) {
        String path = file.getAbsolutePath();
        // The extension comes from the copied file's path; when it maps to no MIME type,
        // audio/mpeg is stored.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Exactly one of these three flags is true, since getPublicDirectory has already rejected
        // every other type.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        // A track set before has a row for the same file already; it is replaced.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{ path });
        // insert returns null on failure, and onHandleIntent then skips setting the default and
        // reports ERROR.
        return getContentResolver().insert(contentUri, values);
    }
}
