/*
 * Drives the app's audio screens end to end under Robolectric. The constructor resets static
 * singletons, makes AsyncTasks run inline, gives every MediaPlayer source a length of
 * durationMillis, starts a local HTTP server and binds real AudioService and AudioCacheService
 * instances for the screens. After a user action a test calls run, which idles the main looper and
 * passes each recorded service start to deliver. deliver routes the start to the audio or cache
 * service, or to one kept instance per other service class, and idles an IntentService's own
 * looper so its work is done on return. The other helpers tap rows, menus and dialogs, point urls
 * naming STAND_IN at this server and replay destroy, save and reopen cycles; close must be called
 * at the end.
 */
package com.lorvedex.musikdjremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs an audio screen as the host would: opened from the start screen, bound to real AudioService
 * and AudioCacheService instances, every service start it records delivered to a real service
 * (IntentServices on their own looper), AsyncTasks run inline, MediaPlayer sources get MediaInfo,
 * and a local server stands in for the music server (stubs/music files, listing, 7.html).
 */
public class ScreenHarness {
    /**
     * Package prefix for action strings, e.g. NS + "audio.action.PLAY".
     */
    public static final String NS = "com.lorvedex.musikdjremix.";
    /** The host the screens' resource arrays name (the stand-in server's default port). */
    public static final String STAND_IN = "http://localhost:8765";

    public final Application app = RuntimeEnvironment.getApplication();
    public final AudioService audio;
    public final AudioCacheService cache;
    public final HttpServer server;
    public final String base;
    /** Every service intent delivered so far, in order. */
    public final List<Intent> sent = new ArrayList<>();
    /**
     * Body served at /7.html together with statusCode. Both fields are volatile because the
     * server's handler thread reads them while a test may change them between requests.
     */
    public volatile String statusPage = "<html><body>3,1,7,32,2,128,DJ - Night Mix</body></html>";
    public volatile int statusCode = 200;
    /** Playback length the MediaPlayer reports for every source. */
    public int durationMillis = 60000;
    /**
     * Holds one instance per service class other than audio and cache, so their state and any
     * serveArrays override last across deliveries.
     */
    private final Map<Class<?>, Service> workers = new HashMap<>();

    public ScreenHarness() throws IOException {
        // A fresh LocalBroadcastManager and no AudioCacheService registry left from an earlier
        // harness.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        // Each AsyncTask's work runs on the calling thread as it is executed, so its result is in
        // place once the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The lambda reads durationMillis each time a source is prepared, so changing the field
        // changes the length of later sources.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMillis, 0));

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Replies with whatever statusCode and statusPage hold at the moment of the request.
        server.createContext("/7.html", ex -> reply(ex, statusCode, "text/html", statusPage.getBytes("UTF-8")));
        server.createContext("/music/", ex -> {
            // substring(7) drops the "/music/" prefix, e.g. "/music/a.mp3" reads stubs/music/a.mp3
            // relative to the working directory.
            File file = new File("stubs/music", ex.getRequestURI().getPath().substring(7));
            if (file.isFile()) {
                reply(ex, 200, "audio/mpeg", Files.readAllBytes(file.toPath()));
            } else {
                // Any path that is not a file there, the folder itself included, gets a listing
                // linking every name in stubs/music by relative href.
                StringBuilder page = new StringBuilder("<html><body>");
                for (String name : new File("stubs/music").list()) {
                    page.append("<a href=\"").append(name).append("\">").append(name).append("</a>");
                }
                reply(ex, 200, "text/html", page.append("</body></html>").toString().getBytes("UTF-8"));
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Binding with the START or PLAY action yields this audio instance's binder, so a screen
        // binds to the same service that deliver starts.
        ComponentName audioName = new ComponentName(app, AudioService.class);
        for (String action : new String[] {"START", "PLAY"}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(NS + "audio.action." + action, null, app, AudioService.class),
                    audioName, audio.onBind(null));
        }
        // The cache is bound with an intent that has no action, so that exact intent is the one
        // mapped.
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                cacheIntent.getComponent(), cache.onBind(cacheIntent));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The length is known in advance; close ends the exchange once the body is written.
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    public void close() {
        // A delay of 0 stops the server at once.
        server.stop(0);
        // The screens' and services' receivers stay registered in the process-wide instance.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Taps the screen's row on the start screen and starts the screen from the intent it sends. */
    public <T extends Activity> ActivityController<T> open(Class<T> screen) {
        // A fully set-up start screen; each row click records the activity it starts.
        Activity000 start = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) start.findViewById(R.id.screen_list);
        for (int i = 0; i < list.getCount(); i++) {
            // Clicks rows in order and reads the intent each one started until one names the
            // wanted class. The screen is built from that intent, so it sees exactly what the
            // start screen sends.
            shadowOf(list).performItemClick(i);
            Intent intent = shadowOf(start).getNextStartedActivity();
            if (screen.getName().equals(intent.getComponent().getClassName())) {
                ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
                // Delivers the service starts the new screen made while it was set up.
                run();
                return controller;
            }
        }
        throw new AssertionError(screen.getName() + " is not listed on the start screen");
    }

    /** Idles the main looper and delivers recorded service starts until none is left. */
    public void run() {
        // Loops because a delivered start may post main-looper work or start more services. It
        // stops only when no recorded start is left after an idle.
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            deliver(intent);
        }
    }

    /** Lets time pass on the main looper (playback, blinking), delivering what it starts. */
    public void idle(long millis) {
        // Advances the main looper's clock, running delayed work due within millis, then delivers
        // whatever that work started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }

    public void deliver(Intent intent) {
        // An intent without a component cannot be routed, so it is dropped without being recorded.
        if (intent.getComponent() == null) {
            return;
        }
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            sent.add(intent);
            // startId is the number of deliveries so far, so ids start at 1 and rise with each
            // start.
            audio.onStartCommand(intent, 0, sent.size());
        } else if (name.equals(AudioCacheService.class.getName())) {
            // The bind intent has no action and is no start.
            if (intent.getAction() != null) {
                sent.add(intent);
                cache.onStartCommand(intent, 0, sent.size());
            }
        } else {
            sent.add(intent);
            // Reuses the kept instance, so state from earlier starts and a serveArrays override
            // still apply.
            Service service = worker(name);
            service.onStartCommand(intent, 0, sent.size());
            if (service instanceof IntentService) {
                // onStartCommand only queues the intent on the IntentService's own looper; idling
                // that looper runs onHandleIntent before deliver returns.
                shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            }
        }
    }

    private Service worker(String name) {
        try {
            // An unknown class name fails the test with an AssertionError.
            Class<?> cls = Class.forName(name);
            Service service = workers.get(cls);
            if (service == null) {
                service = (Service) Robolectric.buildService(cls.asSubclass(Service.class)).create().get();
                workers.put(cls, service);
            }
            return service;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Lets this service read the resource arrays with the stand-in host pointed at this harness's
     * server, as a playlist manager expanding a wildcard entry needs.
     */
    public void serveArrays(Class<? extends Service> service) {
        // Goes through worker, so the override lands on the instance later deliveries use; it must
        // be called before the start that reads the arrays.
        Service worker = worker(service.getName());
        final Resources res = worker.getResources();
        // Replacing the base context keeps the service instance but routes getResources through
        // the wrapper.
        ReflectionHelpers.setField(worker, "mBase", new ContextWrapper(worker.getBaseContext()) {
            @Override
            public Resources getResources() {
                return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        String[] items = res.getStringArray(id).clone();
                        for (int i = 0; i < items.length; i++) {
                            items[i] = items[i].replace(STAND_IN, base);
                        }
                        return items;
                    }
                };
            }
        });
    }

    /** The last intent delivered to this service, or null. */
    public Intent lastSent(Class<? extends Service> service) {
        // Scans the whole list to keep the last match. Every recorded intent has a component,
        // since deliver drops those without one.
        Intent found = null;
        for (Intent intent : sent) {
            if (service.getName().equals(intent.getComponent().getClassName())) {
                found = intent;
            }
        }
        return found;
    }

    /** pick, then runs what the entry started. */
    public boolean choose(Activity screen, int position, int titleRes) {
        // The menu entry's work runs even when it was not offered, so the starts a dismissed menu
        // left behind are delivered too.
        boolean offered = pick(screen, position, titleRes);
        run();
        return offered;
    }

    /**
     * Long-presses the row and picks the entry with this title from its context menu; false when
     * the menu does not offer it.
     */
    public boolean pick(Activity screen, int position, int titleRes) {
        // A long press opens the row's context menu as an AlertDialog, which becomes the latest
        // dialog.
        row(screen, position).itemView.performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = menu.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) list.getAdapter().getItem(i);
            // Compares displayed titles, so the entry is found by its string resource rather than
            // by menu id.
            if (screen.getString(titleRes).equals(item.getTitle().toString())) {
                shadowOf(list).performItemClick(i);
                return true;
            }
        }
        // Dismissing an unused menu keeps it from staying open, so a later pick finds its own menu
        // as the latest dialog.
        menu.dismiss();
        return false;
    }

    /**
     * Recreates the screen as a rotation does. Robolectric's showDialog keeps managed dialogs out
     * of the saved state, so the framework's part is done here: the dialogs that were showing are
     * dismissed with the old screen and shown again by the new one.
     */
    public <T extends Activity> T rotate(ActivityController<T> controller) {
        // Reads the shadow's private map of managed dialogs by id.
        Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(shadowOf(controller.get()), "dialogForId");
        List<Integer> showing = new ArrayList<>();
        for (Map.Entry<Integer, Dialog> entry : dialogs.entrySet()) {
            if (entry.getValue().isShowing()) {
                showing.add(entry.getKey());
                entry.getValue().dismiss();
            }
        }
        controller.recreate();
        for (int id : showing) {
            // Showing a dialog again on the new instance lets it create and prepare that dialog,
            // as a restore would.
            controller.get().showDialog(id);
        }
        run();
        return controller.get();
    }

    /** The screen's playlist adapter (the RecyclerView with id recycler). */
    public static PlaylistAdapter adapter(Activity screen) {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    /**
     * Taps the first row and drives its track with the controls: pause (the time blinks), play,
     * next (to the second track), prev and the seek bar.
     */
    public void playTappedTrackAndDriveItWithTheControls(Activity screen, String first, String second) {
        // Tapping the row starts its track; run delivers the resulting service starts before the
        // asserts.
        row(screen, 0).itemView.performClick();
        run();
        assertEquals(first, text(screen, R.id.track_title));
        // A durationMillis of 60000 shows as "1:00".
        assertEquals("1:00", text(screen, R.id.time_total));
        assertTrue(shown(screen, R.id.pause) && !shown(screen, R.id.play));

        click(screen, R.id.pause);
        assertTrue(audio.isPaused() && shown(screen, R.id.play));
        // The current time blinks while paused: hidden after 500 ms, shown again after another 500
        // ms.
        idle(500);
        assertFalse(shown(screen, R.id.time_current));
        idle(500);
        assertTrue(shown(screen, R.id.time_current));

        click(screen, R.id.play);
        assertTrue(audio.isPlaying() && shown(screen, R.id.pause));
        click(screen, R.id.next);
        assertEquals(second, text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals(first, text(screen, R.id.track_title));

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would (fromUser true) with 30000 ms; afterwards the
        // player and the screen both show 30 seconds.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        run();
        assertEquals(30, audio.getCurrentPosition() / 1000);
        assertEquals("0:30", text(screen, R.id.time_current));
    }

    /** Starts the row's track with this context menu entry and stops it from the toolbar menu. */
    public void playFromTheRowAndStopFromTheMenu(Activity screen, int position, int entry) {
        assertTrue(choose(screen, position, entry));
        assertTrue(audio.isPlaying());
        // Stop is chosen from the options menu rather than from a row.
        shadowOf(screen).clickMenuItem(R.id.stop);
        run();
        assertTrue(audio.isStopped());
        assertEquals("", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.play) && !shown(screen, R.id.pause));
    }

    /**
     * Drives the first row's track from its context menu (play, restart, pause, stop); another
     * row offers no pause, and the live row offers select instead of play.
     */
    public void drivePlaybackFromTheRows(Activity screen, String first, int other, int live, String liveTitle) {
        assertTrue(choose(screen, 0, R.string.audio_context_menu_play));
        assertEquals(first, audio.getCurrentItem().title);
        // Another row is not the current track, so its menu offers no pause.
        assertFalse(choose(screen, other, R.string.audio_context_menu_pause));
        // Moving to 20 s first shows that restart goes back to 0.
        audio.seekTo(20000);
        assertTrue(choose(screen, 0, R.string.audio_context_menu_restart));
        assertEquals(0, audio.getCurrentPosition() / 1000);
        assertTrue(choose(screen, 0, R.string.audio_context_menu_pause));
        assertTrue(audio.isPaused());
        assertTrue(choose(screen, 0, R.string.audio_context_menu_stop));
        assertTrue(audio.isStopped());
        // A live row offers select, not play.
        assertFalse(choose(screen, live, R.string.audio_context_menu_play));
        assertTrue(choose(screen, live, R.string.audio_context_menu_select));
        assertEquals(liveTitle, audio.getCurrentItem().title);
    }

    /** Queues the row's download, cancels it from the row before it runs: nothing is kept. */
    public void cancelAQueuedDownload(Activity screen, int position) {
        String url = url(screen, position);
        // Uses pick, not choose, so the download start stays queued; getNextStartedService then
        // takes it out before run could deliver it.
        assertTrue(pick(screen, position, R.string.audio_context_menu_download));
        Intent download = shadowOf(app).getNextStartedService();
        // The cancel is handled first; delivering the download afterwards must see the cancel and
        // keep no file.
        assertTrue(choose(screen, position, R.string.audio_context_menu_cancel_download));
        deliver(download);
        run();
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(url).status);
        assertFalse(new File(cache.getFilePath(url)).exists());
    }

    /** Points the shown tracks that name the stand-in server at this harness's server. */
    public void serveTracks(Activity screen) {
        PlaylistAdapter adapter = adapter(screen);
        for (int i = 0; i < adapter.getItemCount(); i++) {
            AudioItem item = adapter.getItem(i);
            if (item.url != null && item.url.startsWith(STAND_IN)) {
                item.url = base + item.url.substring(STAND_IN.length());
            }
        }
    }

    /** Lays out the screen's list so its rows exist, and returns the row at position. */
    public static RecyclerView.ViewHolder row(Activity screen, int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measures at exactly 1080 by 1920 and lays out, so the RecyclerView creates holders for
        // the rows that fit. A position beyond them gives null.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        return recycler.findViewHolderForAdapterPosition(position);
    }

    /** The title of the screen's playlist entry at position. */
    public static String title(Activity screen, int position) {
        return adapter(screen).getItem(position).title;
    }

    /** The url of the screen's playlist entry at position. */
    public static String url(Activity screen, int position) {
        return adapter(screen).getItem(position).url;
    }

    /** The text of the screen's TextView with this id. */
    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    public static boolean shown(Activity screen, int id) {
        // True only for VISIBLE; INVISIBLE and GONE both count as not shown.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Clicks the screen's view with this id and runs what the click started. */
    public void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        run();
    }

    /** The toolbar's Refresh item, whose expanded action view is the refresh progress. */
    public static MenuItem refreshItem(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    /** Picks Track info on the row at position and returns the dialog then showing. */
    public Dialog trackInfo(Activity screen, int position) {
        assertTrue(choose(screen, position, R.string.audio_context_menu_track_info));
        // The dialog that Track info opened is the latest one shown.
        return ShadowDialog.getLatestDialog();
    }

    /** A section's text in the track info dialog, or null when the dialog hides it. */
    public static String field(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Only a VISIBLE section returns its text; INVISIBLE and GONE both give null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Presses this button of the latest (support library) alert dialog and runs what it started. */
    public void pressDialogButton(int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        run();
    }

    /** Sets the app's WRITE_SETTINGS app-op to mode. */
    public static void allowWriteSettings(Activity screen, int mode) {
        // Sets the mode for this app's uid and package only.
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), screen.getPackageName(), mode);
    }

    /** The playlist as stored in this playlist file. */
    public Playlist savedList(String listFile) throws IOException {
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        // Throws FileNotFoundException for a missing file; getPlaylist then gives null for a file
        // that does not parse.
        store.load(app, listFile);
        return store.getPlaylist(app);
    }

    /** A playlist with this id holding one track described "From the file". */
    public static Playlist oneTrackList(String id, String type, String url, String title) {
        // The playlist name is null; only the id, url, title and type come from the arguments.
        return new Playlist.PlaylistBuilder(id, null).addTracks(new String[] {url}, new String[] {title},
                new String[] {"From the file"}, new String[] {type}).build();
    }

    /** Destroys the screen and opens it again from the start screen. */
    public <T extends Activity> ActivityController<T> reopen(ActivityController<T> controller, Class<T> screen) {
        // Runs the full teardown, so the screen's pause, stop and destroy handling all happen
        // before it opens again.
        controller.pause().stop().destroy();
        return open(screen);
    }

    /**
     * Destroys the screen, lets its save run, writes saved (if any) as its playlist file and opens
     * it again from the start screen.
     */
    public <T extends Activity> ActivityController<T> reopenAfterSave(ActivityController<T> controller,
            Class<T> screen, Playlist saved, String listFile) throws IOException {
        controller.pause().stop().destroy();
        // Delivers the save the screen started while being destroyed, so writing saved afterwards
        // overwrites that file and the reopened screen loads saved.
        run();
        if (saved != null) {
            new Playlist.PlaylistStore(saved).save(app, listFile);
        }
        return open(screen);
    }
}
