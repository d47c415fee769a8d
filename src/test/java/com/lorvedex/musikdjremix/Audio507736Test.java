package com.lorvedex.musikdjremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Opens the Audio507736 screen from the start screen, with AudioService and AudioCacheService
 * bound as the host would bind them.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio507736Test {
    private static final String NS = "com.lorvedex.musikdjremix.";

    private Application app;
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private HttpServer server;
    private Audio507736 screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // info tasks run on the test thread; their results still arrive through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        bind(new Intent(NS + "audio.action.START", null, app, AudioService.class), audio.get());
        bind(new Intent(app, AudioCacheService.class), cache.get());

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>3,1,7,32,2,128,DJ Remix - Night Drive</body></html>"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        AudioCacheService.registerCache("audio_cache.dat", null);
        audio.destroy();
        cache.destroy();
    }

    private void bind(Intent intent, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps the screen's entry on the start screen and runs the activity it starts. */
    private void open() {
        Activity000 start = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) start.findViewById(R.id.screen_list);
        shadowOf(list).performItemClick(shadowOf(list).findIndexOfItemContainingText(
                start.getString(R.string.Audio507736_activity_title)));
        Intent intent = shadowOf(start).getNextStartedActivity();
        screen = Robolectric.buildActivity(Audio507736.class, intent).setup().get();
        idle(0);
    }

    /** The latest started intent with this action, or null; the list of started intents is used up. */
    private Intent started(String action) {
        Intent found = null;
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (action.equals(next.getAction())) {
                found = next;
            }
        }
        return found;
    }

    /** Hands the last intent the screen started for the player to AudioService. */
    private void deliver(String action) {
        audio.get().onStartCommand(started(action), 0, 1);
        idle(0);
    }

    private void manager(Intent intent) {
        Robolectric.buildService(Audio507736_PlaylistManager.class).create().get().onHandleIntent(intent);
        idle(0);
    }

    private View row(int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.scrollToPosition(position);
        idle(100);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void contextEntry(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        idle(0);
    }

    private View trackInfoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.scrollview);
    }

    private void play(int position) {
        row(position).performClick();
        deliver(audio.get().getPlayAction());
    }

    @Test
    public void showsItsPlaylist() {
        open();

        assertEquals("Warm-up Tone", text(row(0), R.id.title));
        assertEquals("A remote mix from the music server.", text(row(1), R.id.description));
        assertEquals("Skyline", text(row(2), R.id.title));
    }

    @Test
    public void tappedTrackPlaysThroughAudioService() {
        open();

        play(2);

        assertTrue(audio.get().isPlaying());
        assertEquals("Skyline", audio.get().getCurrentItem().title);
        assertEquals("Skyline", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void pausedTimeBlinksUntilPlaybackResumes() {
        open();
        play(0);
        View time = screen.findViewById(R.id.time_current);

        screen.findViewById(R.id.pause).performClick();
        deliver(audio.get().getPauseAction());
        assertTrue(audio.get().isPaused());
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());

        screen.findViewById(R.id.play).performClick();
        deliver(audio.get().getPlayAction());
        assertTrue(audio.get().isPlaying());
        idle(1500);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void expansionShowsTheRefreshProgressUntilItEnds() {
        open();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertEquals(null, refresh);

        // A load the player asks for (no saved file) makes the screen expand its arrays.
        manager(Audio507736_PlaylistManager.createLoadIntent(app, "Audio507736_playlist.json"));
        Intent expand = started(NS + "Audio507736.PlaylistManager.action.EXPAND");
        refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());

        manager(expand);

        assertFalse(refresh.isActionViewExpanded());
        assertEquals("Midnight", text(row(1), R.id.title));
        assertEquals(PlaylistStatus.SAVED, Audio507736_PlaylistManager.getStatus(app));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() {
        open();

        contextEntry(0, 6);

        View info = trackInfoDialog();
        assertEquals("Warm-up Tone", text(info, R.id.title_text));
        assertEquals("Lorvedex", text(info, R.id.artist_text));
        assertEquals("Studio Tones", text(info, R.id.album_text));
        assertEquals("A short tone shipped with the app.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() {
        // The player already holds this screen's playlist, here with a live stream, so the screen
        // shows the player's list.
        audio.get().setPlaylist(new Playlist.PlaylistBuilder("Audio507736/playlist_948264_245788_507736", null)
                .addTracks(new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/live"},
                        new String[] {"Remix Radio"}, new String[] {"Live mixes"}, new String[] {"live"})
                .build());
        open();

        contextEntry(0, 6);

        View info = trackInfoDialog();
        String separator = System.getProperty("line.separator");
        assertEquals("Remix Radio" + separator + separator + "DJ Remix - Night Drive", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(text(info, R.id.shoutcast_text).endsWith(screen.getString(R.string.metadata_bitrate, 128)));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void cacheSyncsOnConnectAndTakesDownloads() {
        String skyline = "http://localhost:8765/music/skyline.mp3";
        String midnight = "http://localhost:8765/music/midnight.mp3";
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFlagged(skyline, true);
        AudioCacheService.registerCache("audio_cache.dat", map);
        open();

        // flagged as cached, but without its file
        assertFalse(map.getItem(skyline).available);

        contextEntry(1, 12);

        assertEquals(CacheItem.Status.QUEUED, cache.get().getCacheItem(midnight).status);
        assertTrue(cache.get().isPendingDownload(midnight));
    }
}
