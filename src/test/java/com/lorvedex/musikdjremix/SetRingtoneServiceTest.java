/*
 * Tests the ringtone service end to end under Robolectric. A fake media provider at the MediaStore
 * authority records inserted rows, a loopback HTTP server serves files from stubs/music, and a
 * local broadcast receiver collects the action the service reports. setSound builds the start
 * intent, runs the service and pumps the main looper until one broadcast arrives. assertDefault
 * then follows the system default URI back to the provider row and checks its flag, folder and
 * bytes. The cache registered through AudioCacheService is static, so tearDown resets it with null
 * as well as stopping the server.
 */
package com.lorvedex.musikdjremix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Every extra and action in these tests is this prefix plus a short suffix, so it has to match
     * the names SetRingtoneService reads and sends, or the extras go unread and the receiver stays
     * silent.
     */
    private static final String PREFIX = "com.lorvedex.musikdjremix.SetRingtoneService.";

    /** Stands in for the system's media provider: keeps the inserted rows. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Rows are kept in insertion order, and a row's id is its 1-based position: the first
         * insert returns uri/1 and values() maps that back to rows.get(0).
         */
        final List<ContentValues> rows = new ArrayList<>();

        public boolean onCreate() { return true; }

        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is rows.size() taken after the add, so ids start at 1; for example, a third
            // insert returns the given URI with /3 appended.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        /**
         * Answers with the MIME type stored in the row, so a URI whose id was never inserted makes
         * values() throw IndexOutOfBoundsException.
         */
        public String getType(Uri uri) { return values(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE); }

        ContentValues values(Uri uri) { return rows.get((int) ContentUris.parseId(uri) - 1); }

        /**
         * delete, query and update change nothing, and query returns null, so the tests never read
         * rows through a cursor; they read them directly through values().
         */
        public int delete(Uri uri, String selection, String[] args) { return 0; }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }

        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private MediaProvider media;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Registering under MediaStore.AUTHORITY sends the service's content resolver inserts into
        // media.rows.
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // Port 0 lets the OS choose a free port; remote() reads it back from getAddress(), so URLs
        // can only be built after this line.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/music/", exchange -> {
            // A request path /music/x.mp3 maps to stubs/music/x.mp3 relative to the working
            // directory, so the tests must run from the folder that holds stubs.
            File file = new File("stubs" + exchange.getRequestURI().getPath());
            // A missing file answers 404 with length -1, which means no body; both the
            // failed-download test and the cached-only case depend on this 404.
            exchange.sendResponseHeaders(file.exists() ? 200 : 404, file.exists() ? file.length() : -1);
            if (file.exists()) {
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            exchange.close();
        });
        server.start();
        // Both the success and the error action are caught here, so setSound can report whichever
        // one the service sends.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers on the main looper, so this list fills only while
        // setSound idles that looper.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Drops the cache that the first test registers, so later tests see no cache for
        // "audio_cache.dat".
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    private String remote(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/music/" + name;
    }

    /** Starts the service as the screens do and waits for its broadcast. */
    private String setSound(AudioItem item, String folder, int type) throws Exception {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        broadcasts.clear();
        // startCommand(0, 1) delivers the intent with start id 1; the work can finish on another
        // thread, which is why the loop below polls.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Waits at most 500 rounds of 10 ms, about 5 seconds, and idles the main looper each round
        // so posted broadcasts get delivered; if nothing arrives, the size check fails with 0.
        for (int i = 0; i < 500 && broadcasts.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checking for exactly 1 also fails the test when both actions arrive in the same idle.
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    private void assertDefault(int type, String directory, String flag, byte[] content) throws Exception {
        // The default URI is a provider row URI, so values() uses its id to fetch the
        // ContentValues the service inserted.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        ContentValues row = media.values(uri);
        assertTrue(row.getAsBoolean(flag));
        File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        // The copied file must sit directly in the public directory for the type, for example the
        // ringtones directory for TYPE_RINGTONE.
        assertEquals(Environment.getExternalStoragePublicDirectory(directory), file.getParentFile());
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void eachSoundTypeIsSetFromAnAssetADownloadOrTheCache() throws Exception {
        AudioItem asset = new AudioItem("Welcome", null, "welcome.mp3", AudioItem.TrackType.ASSET);
        assertEquals(PREFIX + "RINGTONE_SET", setSound(asset, "Audio507720", RingtoneManager.TYPE_RINGTONE));
        byte[] assetBytes;
        // The expected bytes come from the same asset path, folder plus file name, that the ASSET
        // item and folder point at.
        try (InputStream in = app.getAssets().open("Audio507720/welcome.mp3")) {
            assetBytes = in.readAllBytes();
        }
        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.Media.IS_RINGTONE, assetBytes);

        AudioItem remote = new AudioItem("Sunrise", null, remote("sunrise.mp3"), AudioItem.TrackType.REMOTE);
        // A REMOTE item needs no folder; its content must equal stubs/music/sunrise.mp3 as served
        // over HTTP.
        assertEquals(PREFIX + "RINGTONE_SET", setSound(remote, null, RingtoneManager.TYPE_NOTIFICATION));
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.Media.IS_NOTIFICATION, Files.readAllBytes(Paths.get("stubs/music/sunrise.mp3")));

        // The server has no such file: only the cached copy can be used.
        String url = remote("cached-only.mp3");
        // The URL maps to cached-only.mp3 in the cache directory, and the file written there holds
        // skyline.mp3's bytes. The server would answer 404 for this URL, so matching bytes prove
        // the cached copy was used.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setPath(url, "cached-only.mp3");
        cache.setFlagged(url, true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        byte[] cached = Files.readAllBytes(Paths.get("stubs/music/skyline.mp3"));
        // The cache directory may not exist yet in the test filesystem, and Files.write below
        // would fail without it.
        new File(cache.getDirectory()).mkdirs();
        Files.write(Paths.get(cache.getFilePath(url)), cached);
        AudioItem cachedItem = new AudioItem("Skyline", null, url, AudioItem.TrackType.REMOTE);
        assertEquals(PREFIX + "RINGTONE_SET", setSound(cachedItem, null, RingtoneManager.TYPE_ALARM));
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.Media.IS_ALARM, cached);
    }

    @Test
    public void failedDownloadBroadcastsErrorAndSetsNothing() throws Exception {
        AudioItem missing = new AudioItem("Gone", null, remote("gone.mp3"), AudioItem.TrackType.REMOTE);

        assertEquals(PREFIX + "ERROR", setSound(missing, null, RingtoneManager.TYPE_RINGTONE));
        // An error must leave no provider row behind and no default ringtone set.
        assertTrue(media.rows.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
