/*
 * Exercises AudioCacheService against real HTTP: a local HttpServer serves a full song, an HTML
 * page and a stream that stalls midway. Worker services are not started by Robolectric, so
 * runWorker takes each start intent the app asked for and builds that worker by hand. Workers and
 * the server run on other threads. Every check therefore polls with waitFor, which idles the main
 * looper so LocalBroadcastManager delivers into broadcasts. setUp clears the static cache maps for
 * the three file names, so no test sees another's entries.
 */
package com.lorvedex.musikdjremix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService as the screens use it (bound, switchToFile, mergeCache, download ...), with
 * its worker services run from the intents it starts and a local HTTP server as the remote side.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Prefix of the extras on cache broadcasts and worker intents, such as FROM_URI, TO_PATH, FILE
     * and FILENAME.
     */
    private static final String X = "com.lorvedex.musikdjremix.extra.";
    /**
     * Shared cache file every bind() switches to. PLAYLIST_CACHE stands for an older per-playlist
     * file to merge, and OTHER is a file to switch away to.
     */
    private static final String CURRENT = "audio_cache.dat";
    private static final String PLAYLIST_CACHE = "Audio507740_cache.dat";
    private static final String OTHER = "other_cache.dat";
    /**
     * Filled in setUp with (byte) i, so downloaded bytes can be compared with an exact pattern.
     */
    private static final byte[] SONG = new byte[20000];

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String acceptHeader;
    /**
     * Holds slow.mp3 after its first 8192 bytes until counted down or 10 seconds pass. tearDown
     * counts it down so no handler is left waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Start intents already pulled from the app's queue but not yet asked for, so taking one
     * worker's intent never loses another's.
     */
    private final List<Intent> started = new ArrayList<>();
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    private ServiceController<AudioCacheService> cacheController;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException
    {
        app = RuntimeEnvironment.getApplication();
        // Registering null drops any map held in memory under these names. The
        // savedCacheFileLoadsBack test relies on this to mimic a new process.
        for (String name : new String[]{CURRENT, PLAYLIST_CACHE, OTHER})
            AudioCacheService.registerCache(name, null);
        for (int i = 0; i < SONG.length; i++)
            SONG[i] = (byte) i;
        // Port 0 lets the system choose a free port. base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", ex -> {
            acceptHeader = ex.getRequestHeaders().getFirst("Accept");
            reply(ex, "audio/mpeg", SONG);
        });
        server.createContext("/page.mp3", ex -> reply(ex, "text/html; charset=utf-8", "<html>login</html>".getBytes()));
        // A length of 0 makes the response chunked, so the client sees 8192 bytes, then a stall,
        // then 8192 more: 16384 of SONG's 20000 bytes.
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            out.write(SONG, 0, 8192);
            out.flush();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignore) {
            }
            out.write(SONG, 8192, 8192);
            out.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Only the cache's broadcast actions are collected. The default category is added so
        // intents carrying it still match the filter.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "DELETED", "LOADED", "SAVED", "ERROR"})
            filter.addAction("com.lorvedex.musikdjremix.AudioCache.broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown()
    {
        // The latch is released before the server stops, so a stalled slow.mp3 handler can finish.
        release.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<?> controller : controllers)
            controller.destroy();
    }

    private static void reply(HttpExchange ex, String type, byte[] body) throws IOException
    {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** Binds as the screens do and switches to the shared cache file, whose load is answered. */
    private AudioCacheService bind() throws InterruptedException
    {
        broadcasts.clear();
        // A fresh service is created for each bind and recorded so tearDown destroys it.
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(cacheController);
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) cacheController.get().onBind(new Intent(app, AudioCacheService.class));
        AudioCacheService service = binder.serviceRef.get();
        // switchToFile starts an AudioCacheLoader. Whatever it broadcasts first counts as the
        // answer, then the list is cleared so tests see only their own broadcasts.
        service.switchToFile(CURRENT);
        runWorker(AudioCacheLoader.class);
        waitFor("load answered", () -> !broadcasts.isEmpty());
        broadcasts.clear();
        return service;
    }

    /** Runs the next start of cls that the app asks for. */
    private <T extends Service> ServiceController<T> runWorker(Class<T> cls) throws InterruptedException
    {
        // A one-element array lets the lambda hand back the intent it found.
        Intent[] intent = new Intent[1];
        waitFor("start of " + cls.getSimpleName(), () -> (intent[0] = takeStarted(cls.getName())) != null);
        // The taken intent is delivered as start id 1. cancelStopsRunningDownload later sends id 2
        // to the same controller.
        ServiceController<T> controller = Robolectric.buildService(cls, intent[0]).create().startCommand(0, 1);
        controllers.add(controller);
        return controller;
    }

    private Intent takeStarted(String className)
    {
        // Drains every pending service start into started, then removes the first whose component
        // class matches. It returns null when none does, which tests use to check that no start
        // was requested.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            started.add(intent);
        for (Iterator<Intent> it = started.iterator(); it.hasNext(); ) {
            Intent intent = it.next();
            if ((intent.getComponent() != null) && className.equals(intent.getComponent().getClassName())) {
                it.remove();
                return intent;
            }
        }
        return null;
    }

    private void waitFor(String what, BooleanSupplier condition) throws InterruptedException
    {
        // Gives up after 1000 tries of 10 ms, about 10 seconds. Idling the main looper each round
        // delivers broadcasts and anything the service posted there.
        for (int n = 0; !condition.getAsBoolean(); n++) {
            assertTrue("timed out: " + what, n < 1000);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Intent waitForBroadcast(String name) throws InterruptedException
    {
        String action = "com.lorvedex.musikdjremix.AudioCache.broadcast." + name;
        waitFor(name, () -> broadcasts.stream().anyMatch(i -> action.equals(i.getAction())));
        // Returns the first broadcast with that action, even if later ones also arrived.
        return broadcasts.stream().filter(i -> action.equals(i.getAction())).findFirst().get();
    }

    private String downloadSong(AudioCacheService service) throws InterruptedException
    {
        String url = base + "/song.mp3";
        assertTrue(service.download(url));
        runWorker(FileDownloader.class);
        waitForBroadcast("DOWNLOADED");
        return url;
    }

    @Test
    public void downloadLandsInCacheAndStartsAutoplay() throws Exception
    {
        AudioCacheService service = bind();
        String url = base + "/song.mp3";
        Intent play = new Intent("com.lorvedex.musikdjremix.audio.action.PLAY").setClassName(app, "com.lorvedex.musikdjremix.AudioService");
        // The PendingIntent targets AudioService's PLAY action. Once DOWNLOADED arrives it must
        // have been sent, and the service must have left the foreground.
        assertTrue(service.startDownload(url, false, true, PendingIntent.getService(app, 7, play, PendingIntent.FLAG_IMMUTABLE)));
        runWorker(FileDownloader.class);

        Intent downloaded = waitForBroadcast("DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(X + "FROM_URI"));
        assertEquals("audio/*", acceptHeader);
        CacheItem item = service.getCacheItem(url);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.available);
        assertEquals(service.getFilePath(url), downloaded.getStringExtra(X + "TO_PATH"));
        // the screens find the file through the entry's file name
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getFilePath(item.fileName)).toPath()));
        assertNotNull("play intent sent", takeStarted("com.lorvedex.musikdjremix.AudioService"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A file already on disk starts no download and leaves the service out of the foreground.
        broadcasts.clear();
        // The song is already on disk, so download still returns true but requests no
        // FileDownloader start.
        assertTrue(service.download(url));
        assertEquals(null, takeStarted(FileDownloader.class.getName()));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadQueuedBeforeTheCacheFileIsChosenIsKept() throws Exception
    {
        // The service is neither bound nor switched to a file when download is called. The queued
        // url must survive switchToFile and show as cached before the loader even runs.
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(cacheController);
        AudioCacheService service = cacheController.get();
        String url = base + "/song.mp3";
        service.download(url);

        service.switchToFile(CURRENT);
        assertTrue(service.isCached(url));
        runWorker(AudioCacheLoader.class);
        runWorker(FileDownloader.class);
        waitForBroadcast("DOWNLOADED");
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url).status);
        // The finished entry must reach the map registered under CURRENT, not just the service's
        // own view.
        assertTrue(AudioCacheService.lookupCache(CURRENT).isCached(url));
    }

    @Test
    public void htmlResponseIsRefused() throws Exception
    {
        AudioCacheService service = bind();
        String url = base + "/page.mp3";
        // The server answers with text/html. The download must end in an ERROR broadcast naming
        // the url and the type, mark the entry ERROR and unavailable, and leave no file.
        service.download(url);
        runWorker(FileDownloader.class);

        Intent error = waitForBroadcast("ERROR");
        assertEquals(url, error.getStringExtra(X + "FILE"));
        assertTrue(error.getStringExtra(X + "ERROR_MESSAGE"), error.getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url).status);
        assertFalse(service.getCacheItem(url).available);
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception
    {
        AudioCacheService service = bind();
        String url = base + "/slow.mp3";
        // slow.mp3 keeps the worker mid-download, which the DOWNLOADING broadcast confirms before
        // cancelling.
        service.download(url);
        ServiceController<FileDownloader> downloader = runWorker(FileDownloader.class);
        waitForBroadcast("DOWNLOADING");

        // cancelDownload requests another FileDownloader start. Delivering it to the running
        // worker as id 2 and then releasing the stall lets the worker see the cancel, mark the
        // entry CANCELLED and remove the partial file.
        service.cancelDownload(url);
        downloader.withIntent(takeStarted(FileDownloader.class.getName())).startCommand(0, 2);
        release.countDown();
        waitFor("cancelled", () -> service.getCacheItem(url).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void deleteRemovesFile() throws Exception
    {
        AudioCacheService service = bind();
        String url = downloadSong(service);
        String path = service.getFilePath(url);
        assertTrue(new File(path).exists());

        // The DELETED broadcast's TO_PATH must be the same path getFilePath gave for the url.
        assertTrue(service.deleteFromCache(url));
        assertEquals(path, waitForBroadcast("DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.getCacheItem(url).available);
    }

    @Test
    public void savedCacheFileLoadsBack() throws Exception
    {
        AudioCacheService first = bind();
        String url = downloadSong(first);
        // The download requested an AudioCacheSaver start. Running it writes CURRENT to disk,
        // which the second bind must then read back.
        runWorker(AudioCacheSaver.class);
        waitForBroadcast("SAVED");
        // a new process: no map in memory, only the file
        cacheController.destroy();
        AudioCacheService.registerCache(CURRENT, null);

        AudioCacheService second = bind();
        assertTrue(second.isCached(url));
        CacheItem item = second.getCacheItem(url);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.available);
        assertTrue(new File(second.getFilePath(item.fileName)).exists());
    }

    @Test
    public void perPlaylistCacheFileMergesIntoCurrent() throws Exception
    {
        // an older per-playlist cache file, written by the saver
        String url = base + "/old.mp3";
        // An in-memory map holds one flagged DOWNLOADED entry at its temp path. It is registered
        // so the saver can write it out as PLAYLIST_CACHE, then unregistered so only the file
        // remains.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath(url, old.getTempPath(url));
        old.setFlagged(url, true);
        old.setItemStatus(url, CacheItem.Status.DOWNLOADED);
        AudioCacheService.registerCache(PLAYLIST_CACHE, old);
        Intent save = new Intent(app, AudioCacheSaver.class).putExtra(X + "FILENAME", PLAYLIST_CACHE);
        controllers.add(Robolectric.buildService(AudioCacheSaver.class, save).create().startCommand(0, 1));
        File oldFile = app.getFileStreamPath(PLAYLIST_CACHE);
        waitFor("saved", oldFile::exists);
        AudioCacheService.registerCache(PLAYLIST_CACHE, null);

        AudioCacheService service = bind();
        // mergeCache loads the old file through a loader, answers LOADED with its name, copies the
        // entry into CURRENT and deletes the old file.
        service.mergeCache(PLAYLIST_CACHE);
        runWorker(AudioCacheLoader.class);
        assertEquals(PLAYLIST_CACHE, waitForBroadcast("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(service.isCached(url));
        assertTrue(service.getCacheItem(url).available);
        assertTrue(AudioCacheService.lookupCache(CURRENT).isCached(url));
        waitFor("merged file deleted", () -> !oldFile.exists());

        // With the old file gone, a second merge requests no loader.
        service.mergeCache(PLAYLIST_CACHE);
        assertEquals(null, takeStarted(AudioCacheLoader.class.getName()));
    }

    @Test
    public void downloadForPreviousCacheFileIsStoredThere() throws Exception
    {
        AudioCacheService service = bind();
        String url = base + "/song.mp3";
        service.download(url);
        // Switching away before the worker runs leaves the download tied to CURRENT. The finished
        // download is recorded there through an AudioCacheUpdater, so it is not in OTHER's map but
        // is DOWNLOADED in the CURRENT file on disk.
        service.switchToFile(OTHER);
        runWorker(FileDownloader.class);
        runWorker(AudioCacheUpdater.class);

        assertEquals(url, waitForBroadcast("DOWNLOADED").getStringExtra(X + "FROM_URI"));
        assertFalse(service.isCached(url));
        CacheItem item = AudioCacheMap.readFrom(app.getFileStreamPath(CURRENT)).getItem(url);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.available);
    }
}
