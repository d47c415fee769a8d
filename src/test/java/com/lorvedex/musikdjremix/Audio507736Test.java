/*
 * Robolectric tests drive Audio507736, whose rows come from expanding its arrays against the
 * served files rather than from fixed entries. Each harness has its arrays served before the
 * screen opens. Titles and addresses of the expanded rows are read back from the screen with title
 * and url instead of being written into the tests. reopen can save a list to the playlist file, or
 * nothing, before opening again, which lets tests start from a loaded file. Shared harness
 * scenarios cover playback, downloads and cancelling.
 */
package com.lorvedex.musikdjremix;

import static com.lorvedex.musikdjremix.ScreenHarness.adapter;
import static com.lorvedex.musikdjremix.ScreenHarness.field;
import static com.lorvedex.musikdjremix.ScreenHarness.oneTrackList;
import static com.lorvedex.musikdjremix.ScreenHarness.refreshItem;
import static com.lorvedex.musikdjremix.ScreenHarness.row;
import static com.lorvedex.musikdjremix.ScreenHarness.title;
import static com.lorvedex.musikdjremix.ScreenHarness.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Audio507736 run from the start screen. Its arrays hold an asset, a wildcard over the music
 * server's s*.mp3 files and a live stream, so its playlist manager expands them (reading the
 * arrays with the harness's server in place of the stand-in host) and keeps them in its JSON file.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio507736Test {
    /**
     * File the manager keeps the expanded list in; savedList reads it back.
     */
    private static final String LIST_FILE = "Audio507736_playlist.json";
    /**
     * Playlist id the service must hold for this screen.
     */
    private static final String ID = "Audio507736/playlist_948264_245788_507736";
    /**
     * Position of the live stream, the last of four rows: the asset at 0, two wildcard matches at
     * 1 and 2, and the stream at 3.
     */
    private static final int LIVE = 3;

    private ScreenHarness h;
    private ActivityController<Audio507736> controller;
    private Audio507736 screen;

    @Before
    public void setUp() throws Exception {
        // Shares open with the restart test, which builds its second harness the same way.
        open();
    }

    @After
    public void tearDown() {
        h.close();
    }

    private void open() throws Exception {
        h = new ScreenHarness();
        // Comes before h.open because the rows must already be expanded when the screen first
        // shows.
        h.serveArrays(Audio507736_PlaylistManager.class);
        controller = h.open(Audio507736.class);
        screen = controller.get();
    }

    /**
     * A null list reopens with nothing saved, for tests that preset the manager's status instead.
     */
    private void reopen(Playlist saved) throws Exception {
        controller = h.reopenAfterSave(controller, Audio507736.class, saved, LIST_FILE);
        screen = controller.get();
    }

    /**
     * Expansion yields four rows and writes all four to the file. The refresh item shows its
     * expanded progress view until the harness runs the refresh, and the same files give the same
     * four rows again.
     */
    @Test
    public void showsThePlaylistExpandedFromItsArraysAndRefreshesItWithProgress() throws Exception {
        assertEquals(4, adapter(screen).getItemCount());
        assertEquals("Warm-up Tone", title(screen, 0));
        assertTrue(url(screen, 1).startsWith(h.base + "/music/s") && url(screen, 2).startsWith(h.base + "/music/s"));
        assertEquals("Remix Radio", title(screen, LIVE));
        assertEquals(ID, h.audio.getPlaylist().id);
        assertEquals(4, h.savedList(LIST_FILE).size());

        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refreshItem(screen).isActionViewExpanded());
        h.run();
        assertFalse(refreshItem(screen).isActionViewExpanded());
        assertEquals(4, adapter(screen).getItemCount());
    }

    /**
     * After loading a one-track file, turning repeat on and stopping the screen, the file is
     * written back with the same track and ONE_TRACK, so saving also happens on the way out.
     */
    @Test
    public void showsThePlaylistLoadedFromItsFileAndSavesItBack() throws Exception {
        reopen(oneTrackList(ID, "remote", h.base + "/music/sunrise.mp3", "Only"));
        assertEquals(1, adapter(screen).getItemCount());
        assertEquals("Only", title(screen, 0));
        assertEquals("Only", h.audio.getPlaylist().getItem(0).title);
        h.click(screen, R.id.indicator_repeat);
        controller.pause().stop();
        h.run();
        assertEquals("Only", h.savedList(LIST_FILE).getItem(0).title);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, h.savedList(LIST_FILE).repeatMode);
    }

    /**
     * With the status preset to EXPANDING, the screen shows no adapter but does show the refresh
     * progress, and no track can be current yet.
     */
    @Test
    public void openingWhileItsManagerExpandsShowsTheRefreshProgressAndNoCurrentTrack() throws Exception {
        h.app.getSharedPreferences("com.lorvedex.musikdjremix.Audio507736.PlaylistManager", 0).edit()
                .putString("STATUS", "EXPANDING").commit();
        reopen(null);
        assertNull(adapter(screen));
        assertTrue(refreshItem(screen).isActionViewExpanded());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playsTappedTrackAndDrivesItWithTheControls() {
        // Row 1's title comes from the expansion, so it is read from the screen.
        h.playTappedTrackAndDriveItWithTheControls(screen, "Warm-up Tone", title(screen, 1));
    }

    @Test
    public void stopsFromTheMenu() {
        // The live row is started through select before the options menu stops it.
        h.playFromTheRowAndStopFromTheMenu(screen, LIVE, R.string.audio_context_menu_select);
    }

    /**
     * The live row is made current, then the list is laid out exactly one row high so only one row
     * can be visible. A first visible position equal to LIVE shows the menu scrolled to the
     * current track.
     */
    @Test
    public void goesToTheCurrentTrackFromTheMenu() {
        assertTrue(h.choose(screen, LIVE, R.string.audio_context_menu_select));
        int height = row(screen, 0).itemView.getHeight();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, height);
        assertEquals(LIVE, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAcrossRestarts() throws Exception {
        h.click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, h.audio.getRepeatMode());
        h.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);

        // Here the harness runs after the teardown, as after every stop in these tests whose saved
        // state is checked, and only then is it closed and a new one built by open.
        controller.pause().stop().destroy();
        h.run();
        h.close();
        open();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, h.audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, h.audio.getShuffleMode());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() {
        // No serveTracks call is needed, since open already served the arrays.
        Dialog dialog = h.trackInfo(screen, LIVE);
        assertTrue(dialog.isShowing());
        assertEquals("Remix Radio\n\nDJ - Night Mix", field(dialog, R.id.title_text));
        String[] lines = field(dialog, R.id.shoutcast_text).split("\n");
        assertEquals(screen.getString(R.string.metadata_status_online), lines[0]);
        assertEquals(screen.getString(R.string.metadata_bitrate, 128), lines[4]);
        assertNull(field(dialog, R.id.artist_text));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() {
        Dialog dialog = h.trackInfo(screen, 0);
        assertEquals("Warm-up Tone", field(dialog, R.id.title_text));
        assertEquals("Lorvedex", field(dialog, R.id.artist_text));
        assertEquals("Studio Tones", field(dialog, R.id.album_text));
        assertEquals("2020", field(dialog, R.id.year_text));
        assertEquals("A short tone shipped with the app.", field(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTags() {
        // A wildcard row is a plain remote file, so it shows tags and no status text.
        Dialog dialog = h.trackInfo(screen, 1);
        assertEquals(title(screen, 1), field(dialog, R.id.title_text));
        assertEquals("DJ Remix", field(dialog, R.id.artist_text));
        assertEquals("Remote Mixes", field(dialog, R.id.album_text));
        assertNull(field(dialog, R.id.shoutcast_text));
    }

    /**
     * An asset that cannot be opened still gets its dialog, with the listed title and description
     * but no tags.
     */
    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsItsPlainTitle() throws Exception {
        reopen(oneTrackList(ID, "asset", "gone.mp3", "Gone"));
        Dialog dialog = h.trackInfo(screen, 0);
        assertTrue(dialog.isShowing());
        assertEquals("Gone", field(dialog, R.id.title_text));
        assertNull(field(dialog, R.id.artist_text));
        assertEquals("From the file", field(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoWithNoPendingItemEndsInAToast() {
        // As on the other screens, the loop stops once pendingItem clears, and the rotation then
        // ends the lookup in the toast.
        assertTrue(h.pick(screen, LIVE, R.string.audio_context_menu_track_info));
        while (screen.pendingItem != null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        h.rotate(controller);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drivesPlaybackFromTheRows() {
        // Arguments are the asset's title, a remote row, the live row and the stream's title.
        h.drivePlaybackFromTheRows(screen, "Warm-up Tone", 1, LIVE, "Remix Radio");
    }

    @Test
    public void downloadsAndPlaysATrackFromItsRow() {
        // Row 2 is the second wildcard match, so its address and title are read from the screen.
        assertTrue(h.choose(screen, 2, R.string.audio_context_menu_download_and_play));
        assertTrue(h.cache.getCacheItem(url(screen, 2)).available);
        assertTrue(h.audio.isPlaying());
        assertEquals(title(screen, 2), h.audio.getCurrentItem().title);
    }

    @Test
    public void downloadsAndDeletesATrackFromItsRow() {
        String url = url(screen, 1);
        assertTrue(h.choose(screen, 1, R.string.audio_context_menu_download));
        File file = new File(h.cache.getFilePath(url));
        // The downloaded file must have the 4224-byte length of row 1's served file.
        assertEquals(4224, file.length());
        assertFalse(h.audio.isActive());
        assertFalse(h.choose(screen, 1, R.string.audio_context_menu_download));

        assertTrue(h.choose(screen, 1, R.string.audio_context_menu_delete));
        assertFalse(file.exists() || h.cache.getCacheItem(url).available);
        assertTrue(h.choose(screen, 1, R.string.audio_context_menu_download));
    }

    @Test
    public void cancelsAQueuedDownloadFromItsRow() {
        // Row 2 is a remote row here; the playlist has no fixed remote position.
        h.cancelAQueuedDownload(screen, 2);
    }

    /**
     * Unlike a reopen, the same activity is stopped and restarted. The check for a missing cached
     * file must therefore also run when the screen comes back to the front.
     */
    @Test
    public void comingBackForgetsADownloadWhoseFileIsGone() {
        String url = url(screen, 1);
        assertTrue(h.choose(screen, 1, R.string.audio_context_menu_download));
        assertTrue(new File(h.cache.getFilePath(url)).delete());
        controller.pause().stop();
        h.run();
        controller.restart().start().resume();
        h.run();
        assertFalse(h.cache.getCacheItem(url).available);
        assertTrue(h.choose(screen, 1, R.string.audio_context_menu_download));
    }
}
