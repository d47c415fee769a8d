/*
 * Drives every class in MANAGERS by calling its onHandleIntent directly with SAVE, LOAD and EXPAND
 * intents. It then checks the local broadcasts each manager sends, the STATUS it stores in shared
 * preferences and its static current playlist. run builds a new service whose resource arrays come
 * from the arrays field, registers a receiver for that manager's broadcast actions and idles the
 * main looper so LocalBroadcastManager delivers them. A local HTTP server on a free port serves
 * one folder listing under /music/, which EXPAND intents point at. The current playlist is static
 * state, so a test must set it through setCurrentPlaylist before sending an intent that reads it.
 */
package com.lorvedex.musikdjremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs each of the four playlist managers through the same intents the screens send.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix for every extra key, e.g. EXTRA + "FILENAME" is the key under which intent() passes
     * the file name.
     */
    private static final String EXTRA = "com.lorvedex.musikdjremix.PlaylistManager.extra.";
    /**
     * Each test repeats its checks for all four classes, so they must answer the same intents
     * alike.
     */
    private static final Class<?>[] MANAGERS = {Audio507720_PlaylistManager.class,
            Audio507736_PlaylistManager.class, Audio507740_PlaylistManager.class,
            Audio507744_PlaylistManager.class};

    /**
     * Filled by the receiver in run and cleared at its start, so it holds only the broadcasts
     * caused by the latest intent.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private Application app;
    private HttpServer server;
    /**
     * Served by resource id: id n returns arrays[n - 1]. Set by expandIntent before run is called.
     */
    private String[][] arrays;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clearing the singleton makes the next getInstance build a LocalBroadcastManager for this
        // test's application, with no receivers left from an earlier test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Port 0 lets the system pick a free port, which expandIntent reads back through
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/music/", exchange -> {
            // Three links: a relative mp3, a file that is no mp3, and an mp3 given by absolute
            // path. A "*.mp3" entry keeps one.mp3 and two.mp3 and drops notes.txt, which the
            // expand test checks as three tracks once the live entry is added.
            byte[] page = ("<html><body><a href=\"one.mp3\">one</a> <a href=\"notes.txt\">notes</a>"
                    + " <a href=\"/music/two.mp3\">two</a></body></html>").getBytes("UTF-8");
            // The byte count is known in advance, so the reply carries a fixed Content-Length.
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once and frees its port between tests.
        server.stop(0);
    }

    private static String name(Class<?> manager) {
        // Takes the first 11 characters of the simple name, e.g. Audio507720_PlaylistManager gives
        // "com.lorvedex.musikdjremix.Audio507720.PlaylistManager". The result serves as the action
        // prefix and as the preferences name.
        return "com.lorvedex.musikdjremix." + manager.getSimpleName().substring(0, 11) + ".PlaylistManager";
    }

    private Intent intent(Class<?> manager, String action, String fileName) {
        // e.g. LOAD for Audio507720_PlaylistManager becomes
        // "com.lorvedex.musikdjremix.Audio507720.PlaylistManager.action.LOAD", carrying the file
        // name under EXTRA + "FILENAME".
        return new Intent(name(manager) + ".action." + action).putExtra(EXTRA + "FILENAME", fileName);
    }

    private static Object call(Class<?> manager, String method, Class<?> type, Object target, Object arg) throws Exception {
        // A null type selects the no-argument method, as getCurrentPlaylist needs. A null target
        // calls a static method.
        Method m = type != null ? manager.getDeclaredMethod(method, type) : manager.getDeclaredMethod(method);
        // Lets the test reach methods that are not public.
        m.setAccessible(true);
        return type != null ? m.invoke(target, arg) : m.invoke(target);
    }

    /**
     * Handles one intent on a new manager, as its worker thread would, and collects what it
     * broadcasts. Resource ids 1 to 4 read the test's arrays.
     */
    private List<Intent> run(Class<?> manager, Intent intent) throws Exception {
        // A new instance per call, so only static state and files carry over from one intent to
        // the next.
        Service service = (Service) Robolectric.buildService(manager.asSubclass(Service.class)).create().get();
        final Context base = service.getBaseContext();
        final Resources res = base.getResources();
        // Swaps the service's base context so that getResources goes through the wrapper below,
        // while every other call still reaches the real context.
        ReflectionHelpers.setField(service, "mBase", new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        // Id 1 maps to arrays[0]. An id outside 1..arrays.length throws, and so
                        // does any id while arrays is null.
                        return arrays[id - 1];
                    }
                };
            }
        });
        IntentFilter filter = new IntentFilter();
        // Only this manager's five actions are collected, so a broadcast carrying another
        // manager's prefix is not counted.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(name(manager) + ".broadcast." + b);
        }
        // All of an intent's categories must be in the filter for it to match, so this lets
        // broadcasts carrying CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.clear();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent received) {
                broadcasts.add(received);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Runs the handler on the test thread, so all of its work is finished when the call
        // returns.
        call(manager, "onHandleIntent", Intent.class, service, intent);
        // LocalBroadcastManager hands broadcasts to receivers through a main-looper handler, so
        // they reach the list only once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistering stops this receiver from collecting the broadcasts of a later run.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Returns a copy because the next run clears the shared list.
        return new ArrayList<Intent>(broadcasts);
    }

    /** Each broadcast as "NAME" or "NAME:STATUS". */
    private static String names(List<Intent> sent) {
        StringBuilder text = new StringBuilder();
        for (Intent intent : sent) {
            String action = intent.getAction();
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Keeps the text after the last dot of the action, e.g.
            // "...broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" gives
            // "PLAYLIST_NOT_LOADED:STALE". Entries are joined by single spaces.
            text.append(text.length() > 0 ? " " : "").append(action.substring(action.lastIndexOf('.') + 1))
                    .append(status != null ? ":" + status : "");
        }
        return text.toString();
    }

    private String status(Class<?> manager) {
        // Reads the manager's last status from the preferences named after it, under key "STATUS";
        // null if it was never written.
        return app.getSharedPreferences(name(manager), 0).getString("STATUS", null);
    }

    @Test
    public void loadReportsFreshStaleAndMissingFiles() throws Exception {
        for (Class<?> manager : MANAGERS) {
            // The id differs per manager, so the id check after LOAD proves the file came from
            // this manager's save. The second url is absolute and must survive the round trip
            // unchanged.
            Playlist saved = new Playlist.PlaylistBuilder(manager.getSimpleName() + "/pl", "Saved")
                    .addTracks(new String[] {"a.mp3", "http://127.0.0.1/b.mp3"}, new String[] {"A", "B"},
                            new String[] {"", ""}, new String[] {"asset", "remote"}).build();
            // SAVE writes the static current playlist, set here, to pl.json.
            call(manager, "setCurrentPlaylist", Playlist.class, null, saved);
            assertEquals("PLAYLIST_SAVED", names(run(manager, intent(manager, "SAVE", "pl.json"))));
            // Clearing the current playlist means only the following LOAD can set it again.
            call(manager, "setCurrentPlaylist", Playlist.class, null, null);

            List<Intent> sent = run(manager, intent(manager, "LOAD", "pl.json"));
            assertEquals("PLAYLIST_LOADED", names(sent));
            assertEquals(saved.id, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals("FRESH", status(manager));
            Playlist loaded = (Playlist) call(manager, "getCurrentPlaylist", null, null, null);
            assertEquals("http://127.0.0.1/b.mp3", loaded.getItem(1).url);

            // Sleeping 20 ms makes the file saved above older than the 10 ms maximum age passed
            // next, so LOAD must refuse it as STALE.
            Thread.sleep(20);
            assertEquals("PLAYLIST_NOT_LOADED:STALE", names(run(manager,
                    intent(manager, "LOAD", "pl.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L))));
            // A file that was never written reports NOT_FOUND and stores the same status.
            assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", names(run(manager, intent(manager, "LOAD", "none.json"))));
            assertEquals("NOT_FOUND", status(manager));

            // A file that is no playlist must not leave LOADING, or the screen waits on it forever.
            Files.write(new File(app.getFilesDir(), "bad.json").toPath(), "not a playlist".getBytes("UTF-8"));
            assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", names(run(manager, intent(manager, "LOAD", "bad.json"))));
            assertEquals("ERROR_LOADING", status(manager));
        }
    }

    private Intent expandIntent(Class<?> manager, String folder) {
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + folder;
        arrays = new String[][] {{base + "*.mp3", base + "live"}, {"Mixes", "Radio"}, {"", ""}, {"remote", "live"}};
        // SAVE_AFTER_EXPANDING makes the manager also write expanded.json, which shows up as a
        // second broadcast.
        return intent(manager, "EXPAND", "expanded.json").putExtra(EXTRA + "FILES_RES_ID", 1)
                .putExtra(EXTRA + "TITLES_RES_ID", 2).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandFetchesWildcardListingThenSaves() throws Exception {
        // Every source reports 60000 ms, so the player can prepare tracks without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        for (Class<?> manager : MANAGERS) {
            Playlist seed = new Playlist.PlaylistBuilder(manager.getSimpleName() + "/pl", "Seed").build();
            call(manager, "setCurrentPlaylist", Playlist.class, null, seed);
            // Deleting first means the exists check below proves that this manager wrote the file.
            new File(app.getFilesDir(), "expanded.json").delete();
            // A downloaded track waits in the player for this playlist.
            audio.onStartCommand(new Intent("com.lorvedex.musikdjremix.audio.action.PLAY")
                    .putExtra("com.lorvedex.musikdjremix.extra.TRACK_INDEX", 1)
                    .putExtra("com.lorvedex.musikdjremix.extra.PLAYLIST_ID", seed.id)
                    .putExtra("com.lorvedex.musikdjremix.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(app, 7, new Intent(app, manager), PendingIntent.FLAG_IMMUTABLE)), 0, 1);

            List<Intent> sent = run(manager, expandIntent(manager, "/music/"));
            // The order matters: EXPANDED comes before SAVED.
            assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", names(sent));
            assertEquals(seed.id, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals("SAVED", status(manager));
            assertTrue(new File(app.getFilesDir(), "expanded.json").exists());
            Playlist expanded = (Playlist) call(manager, "getCurrentPlaylist", null, null, null);
            // one.mp3 and two.mp3 come from the listing, plus the live entry; notes.txt fails the
            // *.mp3 pattern.
            assertEquals(3, expanded.size());
            assertTrue(expanded.getItem(0).url.endsWith("/music/one.mp3"));
            assertTrue(expanded.getItem(1).url.endsWith("/music/two.mp3"));
            assertTrue(expanded.getItem(2).type.isLiveStream());
            // The player held the seed's id, so the expanded playlist replaces the player's
            // playlist instance and keeps track index 1.
            assertSame(expanded, audio.getPlaylist());
            assertEquals(1, audio.getPlaylist().getCurrentTrackIndex());
        }
    }

    @Test
    public void expandWithUnreadableListingReportsError() throws Exception {
        for (Class<?> manager : MANAGERS) {
            Playlist seed = new Playlist.PlaylistBuilder(manager.getSimpleName() + "/pl", "Seed").build();
            call(manager, "setCurrentPlaylist", Playlist.class, null, seed);

            // The server has no context for /missing/, so the listing request gets a 404 and no
            // track is added.
            List<Intent> sent = run(manager, expandIntent(manager, "/missing/"));
            // Only a single ERROR broadcast is sent, with status ERROR_EXPANDING; nothing is
            // saved.
            assertEquals("ERROR:ERROR_EXPANDING", names(sent));
            assertEquals(seed.id, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            // A failed expansion leaves the seed as the current playlist.
            assertEquals(seed, call(manager, "getCurrentPlaylist", null, null, null));
        }
    }
}
