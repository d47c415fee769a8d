/*
 * Tests AudioService under Robolectric by calling onStartCommand directly with intents built as
 * the screens build them, then checking the broadcasts, the playlist position, the player state
 * and the foreground notification. A receiver set up before the service is created records every
 * local broadcast in arrival order. The fake media player gives each source a fixed duration, so
 * advancing the main looper's clock by that many milliseconds completes a track. states() clears
 * the recorded broadcasts, so each states() assertion sees only what arrived since the previous
 * call.
 */
package com.lorvedex.musikdjremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Actions, extras and broadcast names in the service are all this prefix plus a suffix, so the
     * filter and extra lookups below only match if they are spelled the same way.
     */
    private static final String NS = "com.lorvedex.musikdjremix.";
    /**
     * The media info provider matches this exact source to give the remote track its 2000 ms
     * duration.
     */
    private static final String URL_B = "http://127.0.0.1/music/b.mp3";

    /**
     * Filled by the receiver in arrival order; states() empties it and last() leaves it as it is.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clearing the static singleton makes getInstance build a new manager for this test's
        // application instead of reusing one that still holds receivers from earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Registered as the screens register: the five actions with the default category.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(NS + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The remote track lasts 2 s; the asset, opened through its file descriptor, 1 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                source.equals(DataSource.toDataSource(URL_B)) ? 2000 : 1000, 0));
        // create() only runs onCreate; commands arrive later through send(), which calls
        // onStartCommand itself.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Runs onDestroy after every test, including tests that already stopped the service.
        controller.destroy();
    }

    private static Playlist playlist(String id) {
        // Index 0 is the asset "Alpha" (1000 ms) and index 1 is the remote "Beta" (2000 ms); the
        // four arrays are read position by position.
        return new Playlist.PlaylistBuilder(id, "Test")
                .addTracks(new String[] {"welcome.mp3", URL_B}, new String[] {"Alpha", "Beta"},
                        new String[] {"", ""}, new String[] {"asset", "remote"})
                .build();
    }

    /**
     * A negative trackIndex leaves out the TRACK_INDEX extra, as pause and stop need no track;
     * idle(0) runs the tasks the command posted, so preparation and broadcasts have finished
     * before the caller asserts.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action);
        if (trackIndex >= 0) {
            intent.putExtra(NS + "extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    private void idle(long millis) {
        // Advances the fake clock and runs every main looper task that falls due, so idle(1000)
        // lets a 1000 ms track reach completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The STATE extra of every STATE_CHANGED so far, joined, then forgotten. */
    private String states() {
        StringBuilder text = new StringBuilder();
        for (Intent intent : broadcasts) {
            if ((NS + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                // A Preparing broadcast followed by a Playing broadcast joins to "Preparing
                // Playing".
                text.append(text.length() > 0 ? " " : "").append(intent.getStringExtra(NS + "extra.STATE"));
            }
        }
        broadcasts.clear();
        return text.toString();
    }

    /**
     * Returns the most recent match, or null when none arrived, and leaves the list unchanged.
     */
    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if ((NS + "broadcast." + broadcast).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playsPausesResumesAndStopsWithBroadcastsAndNotification() {
        Playlist playlist = playlist("Audio507720/playlist_test");
        service.setPlaylist(playlist);
        // Index 1 selects the remote track, so the service should report that it is streaming.
        send(service.getPlayAction(), 1);

        assertEquals("Beta", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(NS + "extra.NOW_PLAYING_TEXT"));
        assertTrue(last("TRACK_CHANGED") != null);
        assertEquals("Preparing Playing", states());
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(1, playlist.getCurrentTrackIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        // 2000 comes from the media info provider for the remote source.
        assertEquals(2000, service.getDuration());

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Beta", shadowOf(notification).getContentText().toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The tap on the notification should open the NS + "Audio507720" class and mark the intent
        // with fromNotification.
        assertEquals(NS + "Audio507720", tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));

        send(service.getPauseAction(), -1);
        assertEquals("Paused", states());
        // The seek happens while paused; idle(0) delivers the seek completion that produces
        // POSITION_CHANGED.
        service.seekTo(500);
        idle(0);
        assertEquals(500, last("POSITION_CHANGED").getIntExtra(NS + "extra.SEEK_POSITION", 0));

        // Play on the paused track resumes it without preparing it again.
        send(service.getPlayAction(), 1);
        assertEquals("Playing", states());

        send(service.getStopAction(), -1);
        assertEquals("Stopped", states());
        assertTrue(service.isStopped() && !service.isActive());
        // After stop, the position reads -1, not 0.
        assertEquals(-1, service.getCurrentPosition());
        // Stopping should both leave the foreground and end the service through stopSelf.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void completionAdvancesThenStopsAfterLastTrackWithRepeatOff() {
        service.setPlaylist(playlist("Audio507720/playlist_test"));
        send(service.getPlayAction(), 0);
        assertEquals("Preparing Playing", states());
        assertFalse(service.isStreaming());

        // The 1000 ms asset completes, so the service moves to index 1 and prepares and plays
        // Beta, which gives a second "Preparing Playing".
        idle(1000);
        assertEquals("Preparing Playing", states());
        assertEquals("Beta", service.getCurrentItem().title);

        // Beta lasts 2000 ms; it is the last track and repeat is off, so its completion stops
        // playback and nothing plays next.
        idle(2000);
        assertEquals("Stopped", states());
    }

    @Test
    public void completionRepeatsOneTrackAndWrapsAllTracks() {
        Playlist playlist = playlist("Audio507720/playlist_test");
        service.setPlaylist(playlist);
        // ALL_TRACKS makes completion of the last index wrap to index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);

        // Beta completes after 2000 ms and the index wraps from 1 to 0 while playback continues.
        idle(2000);
        assertEquals(0, playlist.getCurrentTrackIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Clearing here means the TRACK_CHANGED checked below can only come from the repeat.
        broadcasts.clear();
        // Alpha completes after 1000 ms; ONE_TRACK keeps index 0 and prepares the track again,
        // which sends TRACK_CHANGED and a new Preparing/Playing pair.
        idle(1000);
        assertEquals(0, playlist.getCurrentTrackIndex());
        assertTrue(last("TRACK_CHANGED") != null);
        assertEquals("Preparing Playing", states());
    }

    @Test
    public void playerErrorIsRetriedThenReportedAndStops() {
        // Every attempt to open the remote source now throws an IOException, so each retry fails
        // too.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL_B), new IOException("unreachable"));
        service.setPlaylist(playlist("Audio507720/playlist_test"));
        // Starting from 0 means the 3 asserted below counts only the retries from this play
        // command.
        service.retryCount = 0;
        send(service.getPlayAction(), 1);

        assertEquals(3, service.retryCount);
        assertEquals(app.getString(R.string.audio_error_playing, "Beta"),
                last("ERROR").getStringExtra(NS + "extra.ERROR_MESSAGE"));
        // Checked with endsWith because the retries send their own state broadcasts before the
        // final Stopped.
        assertTrue(states().endsWith("Stopped"));
        assertTrue(service.isStopped());
    }

    /** A play intent built as the screens build it for download-and-play. */
    private void sendDownloadPlay(String fileName) {
        // An explicit intent carrying the track index, the playlist id, the manager's action
        // prefix, the title, and a PendingIntent that starts the manager's load for fileName.
        Intent play = new Intent(NS + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(NS + "extra.TRACK_INDEX", 1);
        play.putExtra(NS + "extra.PLAYLIST_ID", "Audio507720/playlist_saved");
        play.putExtra(NS + "extra.PLAYLIST_MANAGER_PREFIX", Audio507720_PlaylistManager.getActionPrefix());
        play.putExtra(NS + "extra.TITLE", "Beta");
        play.putExtra(NS + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7,
                Audio507720_PlaylistManager.createLoadIntent(app, fileName), PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        idle(0);
    }

    private void runManager(Intent intent) throws Exception {
        // Each call builds a new manager and calls onHandleIntent directly, so loading runs on the
        // test thread; idle(0) then delivers whatever the load caused.
        Audio507720_PlaylistManager manager = Robolectric.buildService(Audio507720_PlaylistManager.class).create().get();
        manager.onHandleIntent(intent);
        idle(0);
    }

    @Test
    public void playFromDownloadLoadsItsPlaylistAndPlaysTheTrack() throws Exception {
        // The target playlist is saved under saved.json so the load can find it, and the service
        // starts out holding a different playlist so the switch can be seen.
        new Playlist.PlaylistStore(playlist("Audio507720/playlist_saved")).save(app, "saved.json");
        service.setPlaylist(playlist("Audio507740/playlist_other"));

        sendDownloadPlay("saved.json");
        // Until the playlist arrives the service stays in Preparing and shows the TITLE extra as
        // its now-playing text.
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        assertEquals("Beta", service.getNowPlayingText());
        // The service should have sent the PendingIntent; getNextStartedService returns that LOAD
        // intent so the test can run it by hand.
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(Audio507720_PlaylistManager.getActionPrefix() + "action.LOAD", load.getAction());

        runManager(load);
        // After the load, the service should adopt the saved playlist, move to the requested index
        // 1 and play.
        assertEquals("Audio507720/playlist_saved", service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentTrackIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playFromDownloadWaitsWhilePlaylistIsNotLoadedAndStopsWithErrorOnManagerError() throws Exception {
        // Nothing is saved under missing.json; states() is called only to throw away the
        // broadcasts so far.
        sendDownloadPlay("missing.json");
        states();

        // Loading a missing file should neither send ERROR nor end the wait; the service stays in
        // Preparing.
        runManager(shadowOf(app).getNextStartedService());
        assertNull(last("ERROR"));
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());

        // A LOAD intent with no file extra should end in a manager error, after which the service
        // sends ERROR with the title, stops and drops its playlist.
        runManager(new Intent(Audio507720_PlaylistManager.getActionPrefix() + "action.LOAD"));
        assertEquals(app.getString(R.string.audio_error_loading_playlist, "Beta"),
                last("ERROR").getStringExtra(NS + "extra.ERROR_MESSAGE"));
        assertEquals("Stopped", states());
        assertNull(service.getPlaylist());
    }
}
