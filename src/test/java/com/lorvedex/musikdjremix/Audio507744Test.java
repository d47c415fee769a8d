/*
 * Tests the Audio507744 screen end to end through ScreenHarness, which serves the playlist arrays
 * over HTTP, opens the activity and drains background work with run(). Each test starts from
 * open(), where the harness expands the wildcard playlist into three remote rows from the music
 * folder plus the live row at LIVE. That list is saved to LIST_FILE. reopen() and the
 * pause/stop/restart sequences replace the controller, so screen must always be read again from
 * it. Tests then act on rows, the menu and the indicators. They check the harness's audio service,
 * cache, saved file, toasts and started intents.
 */
package com.lorvedex.musikdjremix;

import static com.lorvedex.musikdjremix.ScreenHarness.adapter;
import static com.lorvedex.musikdjremix.ScreenHarness.allowWriteSettings;
import static com.lorvedex.musikdjremix.ScreenHarness.field;
import static com.lorvedex.musikdjremix.ScreenHarness.oneTrackList;
import static com.lorvedex.musikdjremix.ScreenHarness.refreshItem;
import static com.lorvedex.musikdjremix.ScreenHarness.row;
import static com.lorvedex.musikdjremix.ScreenHarness.text;
import static com.lorvedex.musikdjremix.ScreenHarness.title;
import static com.lorvedex.musikdjremix.ScreenHarness.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * Audio507744 run from the start screen. Its playlist is a wildcard over the music server's
 * folder plus a live stream, so it is expanded by its playlist manager (reading the arrays with
 * the harness's server in place of the stand-in host) and then kept in its JSON file.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio507744Test {
    /**
     * JSON file the playlist manager writes. Tests read it back through h.savedList or overwrite
     * it to force what the screen loads next.
     */
    private static final String LIST_FILE = "Audio507744_playlist.json";
    /**
     * Playlist id the audio service must carry once this screen's list is loaded. Lists the tests
     * build with oneTrackList reuse it so the screen takes them as its own.
     */
    private static final String ID = "Audio507744/playlist_948264_245788_507744";
    /**
     * Row index of the live stream in the four-row expanded list. Its title is "Remix Radio" and
     * its url is base + "/live", as the share test shows.
     */
    private static final int LIVE = 3;

    /**
     * Replaced by every open(), so a test that closes the harness must call open() again before
     * touching h.
     */
    private ScreenHarness h;
    private ActivityController<Audio507744> controller;
    private Audio507744 screen;

    @Before
    public void setUp() throws Exception {
        open();
    }

    @After
    public void tearDown() {
        h.close();
    }

    /**
     * The arrays must be served before the activity opens, because opening starts the expansion
     * that reads them from h.server.
     */
    private void open() throws Exception {
        h = new ScreenHarness();
        h.serveArrays(Audio507744_PlaylistManager.class);
        controller = h.open(Audio507744.class);
        screen = controller.get();
    }

    /**
     * saved may be null, as in the tests that only need a fresh screen over the current playing
     * state. The controller is new, so screen is fetched from it again.
     */
    private void reopen(Playlist saved) throws Exception {
        controller = h.reopenAfterSave(controller, Audio507744.class, saved, LIST_FILE);
        screen = controller.get();
    }

    @Test
    public void showsThePlaylistExpandedFromItsWildcardAndRefreshesIt() throws Exception {
        PlaylistAdapter adapter = ScreenHarness.adapter(screen);
        // Three rows from the folder plus the live row. Row 0 comes from base + "/music/" and
        // takes the folder's description.
        assertEquals(4, adapter.getItemCount());
        assertTrue(adapter.getItem(0).url.startsWith(h.base + "/music/"));
        assertEquals("Every mix in the music server folder.", adapter.getItem(0).description);
        assertEquals("Remix Radio", title(screen, LIVE));
        assertEquals(ID, h.audio.getPlaylist().id);
        // Expansion alone wrote the list to LIST_FILE, with all four rows.
        assertEquals(4, h.savedList(LIST_FILE).size());

        // The refresh action view stays expanded while the manager works and collapses only after
        // h.run() drains that work. The row count is unchanged because the folder is.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refreshItem(screen).isActionViewExpanded());
        h.run();
        assertFalse(refreshItem(screen).isActionViewExpanded());
        assertEquals(4, adapter(screen).getItemCount());
    }

    @Test
    public void refreshThatCannotReadTheFolderStopsItsProgressAndKeepsTheList() {
        // Without the /music/ context the folder read fails. The progress must still stop, and the
        // earlier four rows remain.
        h.server.removeContext("/music/");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        h.run();
        assertFalse(refreshItem(screen).isActionViewExpanded());
        assertEquals(4, adapter(screen).getItemCount());
    }

    @Test
    public void refreshWhilePlayingKeepsThePlayingTrack() {
        // Playing row 1 first shows that a refresh keeps the current index, the playing item,
        // playback and the activated row.
        row(screen, 1).itemView.performClick();
        h.run();
        String playing = title(screen, 1);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        h.run();
        assertEquals(1, h.audio.getPlaylist().getCurrentTrackIndex());
        assertEquals(playing, h.audio.getCurrentItem().title);
        assertTrue(h.audio.isPlaying());
        assertTrue(row(screen, 1).itemView.isActivated());
    }

    @Test
    public void showsThePlaylistLoadedFromItsFileWithTheChosenModesAndSavesItBack() throws Exception {
        // The file carries ALL_TRACKS, yet the service reports OFF after reopening, so the repeat
        // mode is not taken from the file here. One indicator click moves OFF to ONE_TRACK, and
        // stopping the screen writes that mode back into LIST_FILE.
        Playlist saved = oneTrackList(ID, "remote", h.base + "/music/sunrise.mp3", "Only");
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        reopen(saved);
        assertEquals(1, adapter(screen).getItemCount());
        assertEquals("Only", title(screen, 0));
        assertEquals("Only", h.audio.getPlaylist().getItem(0).title);
        assertEquals(Playlist.RepeatMode.OFF, h.audio.getRepeatMode());
        h.click(screen, R.id.indicator_repeat);
        controller.pause().stop();
        h.run();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, h.savedList(LIST_FILE).repeatMode);
    }

    @Test
    public void comingBackToTheScreenReloadsItsFile() throws Exception {
        // The screen is stopped before the file is overwritten. restart/start/resume then makes it
        // read the file again, so the one-track "Back" list replaces the four rows.
        controller.pause().stop();
        h.run();
        new Playlist.PlaylistStore(oneTrackList(ID, "live", h.base + "/live", "Back")).save(h.app, LIST_FILE);
        controller.restart().start().resume();
        h.run();
        assertEquals(1, adapter(screen).getItemCount());
        assertEquals("Back", title(screen, 0));
    }

    @Test
    public void openingWhileItsManagerExpandsShowsTheRefreshProgressAndSharesTheAppName() throws Exception {
        // A STATUS of EXPANDING in the manager's preferences makes the reopened screen act as if
        // expansion were running. It has no adapter yet, it shows refresh progress, and share
        // falls back to the app name because there is no track.
        h.app.getSharedPreferences("com.lorvedex.musikdjremix.Audio507744.PlaylistManager", 0).edit()
                .putString("STATUS", "EXPANDING").commit();
        reopen(null);
        assertNull(adapter(screen));
        assertTrue(refreshItem(screen).isActionViewExpanded());
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void reopeningAfterItsFileFailedToLoadWhileItWasClosedExpandsTheList() throws Exception {
        // The screen is destroyed first so that the failed LOAD of a corrupt LIST_FILE happens
        // with no screen open. Opening again must then expand the list anew, giving four rows.
        controller.pause().stop().destroy();
        h.run();
        Files.write(new File(h.app.getFilesDir(), LIST_FILE).toPath(), "not a playlist".getBytes("UTF-8"));
        h.deliver(new Intent("com.lorvedex.musikdjremix.Audio507744.PlaylistManager.action.LOAD", null, h.app,
                Audio507744_PlaylistManager.class).putExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.FILENAME", LIST_FILE));
        screen = h.open(Audio507744.class).get();
        assertEquals(4, adapter(screen).getItemCount());
    }

    @Test
    public void reopeningWhileItPlaysShowsThePlayingTrack() throws Exception {
        // Reopening while row 2 plays must show its title in the track bar and activate the row.
        // The adapter item must equal the playlist's item.
        row(screen, 2).itemView.performClick();
        h.run();
        String playing = title(screen, 2);
        reopen(null);
        assertTrue(h.audio.isPlaying());
        assertEquals(playing, text(screen, R.id.track_title));
        assertTrue(row(screen, 2).itemView.isActivated());
        assertEquals(adapter(screen).getItem(2), h.audio.getPlaylist().getItem(2));
    }

    @Test
    public void playsTappedTrackAndDrivesItWithTheControls() {
        h.playTappedTrackAndDriveItWithTheControls(screen, title(screen, 0), title(screen, 1));
    }

    @Test
    public void stopsFromTheMenu() {
        h.playFromTheRowAndStopFromTheMenu(screen, LIVE, R.string.audio_context_menu_select);
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        // Nothing has been played yet, so the menu action can only toast.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAcrossRestarts() throws Exception {
        // From OFF, one repeat click gives ONE_TRACK. The menu then sets ALL_TRACKS. After
        // destroying the screen and building a new harness, both that mode and SHUFFLE are still
        // in force.
        h.click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, h.audio.getRepeatMode());
        h.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);

        controller.pause().stop().destroy();
        h.run();
        h.close();
        open();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, h.audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, h.audio.getShuffleMode());
    }

    @Test
    public void sharesThePlayingTrackFromTheMenuAndATrackFromItsRow() {
        // Choosing the live row makes it the playing track. The menu share then formats only the
        // title and appends " " + url outside the string. The row share further down passes title
        // and url together as the single format argument.
        assertTrue(h.choose(screen, LIVE, R.string.audio_context_menu_select));
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Remix Radio") + " " + h.base + "/live",
                send.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(h.choose(screen, 0, R.string.audio_context_menu_share));
        assertEquals(screen.getString(R.string.listening_to, title(screen, 0) + " " + url(screen, 0)),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() {
        // For a live stream, the title field joins the stream name and the current metadata line
        // with a blank line. The status text begins with the online string.
        Dialog dialog = h.trackInfo(screen, LIVE);
        assertTrue(dialog.isShowing());
        assertEquals("Remix Radio\n\nDJ - Night Mix", field(dialog, R.id.title_text));
        assertTrue(field(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTags() {
        Dialog dialog = h.trackInfo(screen, 0);
        assertEquals(title(screen, 0), field(dialog, R.id.title_text));
        assertEquals("DJ Remix", field(dialog, R.id.artist_text));
        assertEquals("Remote Mixes", field(dialog, R.id.album_text));
        assertEquals("Every mix in the music server folder.", field(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfAnAssetNotInItsFolderShowsTheTitleAlone() throws Exception {
        // An asset outside the music folder has no tags, so artist stays null. The description
        // comes from the saved file.
        reopen(oneTrackList(ID, "asset", "welcome.mp3", "Welcome"));
        Dialog dialog = h.trackInfo(screen, 0);
        assertTrue(dialog.isShowing());
        assertEquals("Welcome", field(dialog, R.id.title_text));
        assertNull(field(dialog, R.id.artist_text));
        assertEquals("From the file", field(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoFinishingAsTheScreenRotatesEndsInAToast() {
        // Stepping one main-looper task at a time stops as soon as pendingItem clears, before the
        // dialog is shown. The rotation then meets a finished result with no dialog and must toast
        // the failure instead.
        assertTrue(h.pick(screen, LIVE, R.string.audio_context_menu_track_info));
        while (screen.pendingItem != null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        h.rotate(controller);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keepsTrackInfoAndPlaylistAcrossARotation() {
        // The info dialog is registered under id 2 and is shown again by the rotated activity,
        // with its fields and the four-row adapter intact.
        h.trackInfo(screen, 0);
        Audio507744 rotated = h.rotate(controller);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing() && shadowOf(rotated).getDialogById(2) == dialog);
        assertEquals("DJ Remix", field(dialog, R.id.artist_text));
        assertEquals(4, adapter(rotated).getItemCount());
    }

    @Test
    public void drivesPlaybackFromTheRows() {
        h.drivePlaybackFromTheRows(screen, title(screen, 0), 1, LIVE, "Remix Radio");
    }

    @Test
    public void downloadsAndPlaysATrackFromItsRow() {
        // Download-and-play must leave the file available in the cache and play that row's track.
        String url = url(screen, 2);
        assertTrue(h.choose(screen, 2, R.string.audio_context_menu_download_and_play));
        assertTrue(h.cache.getCacheItem(url).available);
        assertTrue(h.audio.isPlaying());
        assertEquals(title(screen, 2), h.audio.getCurrentItem().title);
    }

    @Test
    public void downloadAndPlayFinishingOnAnotherPlaylistLoadsThisOneFromItsFile() {
        // pick does not drain work, so the download is still running when the service switches to
        // another playlist id. When the download finishes, this screen's list must be loaded from
        // its file and row 2 played.
        assertTrue(h.pick(screen, 2, R.string.audio_context_menu_download_and_play));
        h.audio.setPlaylist(oneTrackList(ID, "remote", h.base + "/music/other.mp3", "Other"));
        h.audio.getPlaylist().id = "Audio507740/other";
        h.run();
        assertTrue(h.audio.isPlaying());
        assertEquals(ID, h.audio.getPlaylist().id);
        assertEquals(title(screen, 2), h.audio.getCurrentItem().title);
    }

    @Test
    public void comingBackForgetsADownloadWhoseFileIsGone() {
        // The file is deleted behind the cache's back. On the next restart the screen must notice,
        // mark the entry unavailable and offer the download again.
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

    @Test
    public void downloadsAndDeletesATrackFromItsRow() {
        String url = url(screen, 1);
        assertTrue(h.choose(screen, 1, R.string.audio_context_menu_download));
        File file = new File(h.cache.getFilePath(url));
        // The size matches the body h.server returns for row 1. A plain download must not start
        // playback.
        assertEquals(4224, file.length());
        assertFalse(h.audio.isActive());
        // Deleting removes both the file and the cache entry's availability. After that the
        // download option is offered again.
        assertTrue(h.choose(screen, 1, R.string.audio_context_menu_delete));
        assertFalse(file.exists() || h.cache.getCacheItem(url).available);
        assertTrue(h.choose(screen, 1, R.string.audio_context_menu_download));
    }

    @Test
    public void cancelsAQueuedDownloadFromItsRow() {
        h.cancelAQueuedDownload(screen, 0);
    }

    /**
     * Prefix of the extra names that SetRingtoneService intents carry.
     */
    private static final String RINGTONE = "com.lorvedex.musikdjremix.SetRingtoneService.";
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void setsARingtoneAfterTheWriteSettingsScreenAndTheStoragePermission() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With the write-settings app op refused, choosing a ringtone first shows a prompt. Its
        // positive button opens the system write-settings screen for a result.
        allowWriteSettings(screen, AppOpsManager.MODE_ERRORED);
        assertTrue(h.choose(screen, 0, R.string.audio_context_menu_ringtone));
        h.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // The op is allowed before the result arrives, so even a cancelled result lets the flow go
        // on to request storage permission with request code 1.
        allowWriteSettings(screen, AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(h.app).grantPermissions(STORAGE);
        // Granting storage and delivering the result by hand lets the screen send
        // SetRingtoneService the type, the row's item and the screen's folder name.
        screen.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
        h.run();
        Intent set = h.lastSent(SetRingtoneService.class);
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));
        assertEquals(title(screen, 0), ((AudioItem) set.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
        assertEquals("Audio507744", set.getStringExtra(RINGTONE + "AUDIO_FOLDER"));
    }

    @Test
    public void setsNotificationAndAlarmSoundsButNotALiveStream() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(h.app).grantPermissions(STORAGE);
        // Storage is granted up front, so the notification sound is sent at once. The live row is
        // refused with a toast naming the alarm sound, and no new intent is sent, so the last one
        // is still NOTIFICATION.
        assertTrue(h.choose(screen, 1, R.string.audio_context_menu_notification_sound));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, h.lastSent(SetRingtoneService.class).getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));
        assertTrue(h.choose(screen, LIVE, R.string.audio_context_menu_alarm_sound));
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, h.lastSent(SetRingtoneService.class).getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));
    }
}
