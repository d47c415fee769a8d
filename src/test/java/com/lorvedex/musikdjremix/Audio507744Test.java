package com.lorvedex.musikdjremix;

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
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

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

/**
 * Audio507744 run from the start screen. Its playlist is a wildcard over the music server's
 * folder plus a live stream, so it is expanded by its playlist manager (reading the arrays with
 * the harness's server in place of the stand-in host) and then kept in its JSON file.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio507744Test {
    private static final String LIST_FILE = "Audio507744_playlist.json";
    private static final String ID = "Audio507744/playlist_948264_245788_507744";
    private static final int LIVE = 3;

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

    private void open() throws Exception {
        h = new ScreenHarness();
        h.serveArrays(Audio507744_PlaylistManager.class);
        controller = h.open(Audio507744.class);
        screen = controller.get();
    }

    /** Closes the screen, lets its save run, and opens it again. */
    private void reopen(Playlist saved) throws Exception {
        controller.pause().stop().destroy();
        h.run();
        if (saved != null) {
            new Playlist.PlaylistStore(saved).save(h.app, LIST_FILE);
        }
        controller = h.open(Audio507744.class);
        screen = controller.get();
    }

    private static Playlist list(String type, String url, String title) {
        return new Playlist.PlaylistBuilder(ID, null).addTracks(new String[] {url}, new String[] {title},
                new String[] {"From the file"}, new String[] {type}).build();
    }

    private Playlist savedList() throws Exception {
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(h.app, LIST_FILE);
        return store.getPlaylist(h.app);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        h.run();
    }

    private String title(int position) {
        return ScreenHarness.adapter(screen).getItem(position).title;
    }

    private MenuItem refresh() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    @Test
    public void showsThePlaylistExpandedFromItsWildcardAndRefreshesIt() throws Exception {
        PlaylistAdapter adapter = ScreenHarness.adapter(screen);
        assertEquals(4, adapter.getItemCount());
        assertTrue(adapter.getItem(0).url.startsWith(h.base + "/music/"));
        assertEquals("Every mix in the music server folder.", adapter.getItem(0).description);
        assertEquals("Remix Radio", title(LIVE));
        assertEquals(ID, h.audio.getPlaylist().id);
        assertEquals(4, savedList().size());

        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh().isActionViewExpanded());
        h.run();
        assertFalse(refresh().isActionViewExpanded());
        assertEquals(4, ScreenHarness.adapter(screen).getItemCount());
    }

    @Test
    public void refreshThatCannotReadTheFolderStopsItsProgressAndKeepsTheList() {
        h.server.removeContext("/music/");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        h.run();
        assertFalse(refresh().isActionViewExpanded());
        assertEquals(4, ScreenHarness.adapter(screen).getItemCount());
    }

    @Test
    public void refreshWhilePlayingKeepsThePlayingTrack() {
        ScreenHarness.row(screen, 1).itemView.performClick();
        h.run();
        String playing = title(1);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        h.run();
        assertEquals(1, h.audio.getPlaylist().getCurrentTrackIndex());
        assertEquals(playing, h.audio.getCurrentItem().title);
        assertTrue(h.audio.isPlaying());
        assertTrue(ScreenHarness.row(screen, 1).itemView.isActivated());
    }

    @Test
    public void showsThePlaylistLoadedFromItsFileWithTheChosenModesAndSavesItBack() throws Exception {
        Playlist saved = list("remote", h.base + "/music/sunrise.mp3", "Only");
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        reopen(saved);
        assertEquals(1, ScreenHarness.adapter(screen).getItemCount());
        assertEquals("Only", title(0));
        assertEquals("Only", h.audio.getPlaylist().getItem(0).title);
        assertEquals(Playlist.RepeatMode.OFF, h.audio.getRepeatMode());
        click(R.id.indicator_repeat);
        controller.pause().stop();
        h.run();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, savedList().repeatMode);
    }

    @Test
    public void comingBackToTheScreenReloadsItsFile() throws Exception {
        controller.pause().stop();
        h.run();
        new Playlist.PlaylistStore(list("live", h.base + "/live", "Back")).save(h.app, LIST_FILE);
        controller.restart().start().resume();
        h.run();
        assertEquals(1, ScreenHarness.adapter(screen).getItemCount());
        assertEquals("Back", title(0));
    }

    @Test
    public void openingWhileItsManagerExpandsShowsTheRefreshProgressAndSharesTheAppName() throws Exception {
        h.app.getSharedPreferences("com.lorvedex.musikdjremix.Audio507744.PlaylistManager", 0).edit()
                .putString("STATUS", "EXPANDING").commit();
        reopen(null);
        assertNull(ScreenHarness.adapter(screen));
        assertTrue(refresh().isActionViewExpanded());
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void reopeningWhileItPlaysShowsThePlayingTrack() throws Exception {
        ScreenHarness.row(screen, 2).itemView.performClick();
        h.run();
        String playing = title(2);
        reopen(null);
        assertTrue(h.audio.isPlaying());
        assertEquals(playing, text(R.id.track_title));
        assertTrue(ScreenHarness.row(screen, 2).itemView.isActivated());
        assertEquals(ScreenHarness.adapter(screen).getItem(2), h.audio.getPlaylist().getItem(2));
    }

    @Test
    public void playsTappedTrackAndDrivesItWithTheControls() {
        ScreenHarness.row(screen, 0).itemView.performClick();
        h.run();
        assertEquals(title(0), text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));

        click(R.id.pause);
        assertTrue(h.audio.isPaused() && shown(R.id.play));
        h.idle(500);
        assertFalse(shown(R.id.time_current));
        h.idle(500);
        assertTrue(shown(R.id.time_current));

        click(R.id.play);
        assertTrue(h.audio.isPlaying() && shown(R.id.pause));
        click(R.id.next);
        assertEquals(title(1), text(R.id.track_title));
        click(R.id.prev);
        assertEquals(title(0), text(R.id.track_title));

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        h.run();
        assertEquals(30, h.audio.getCurrentPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void stopsFromTheMenu() {
        assertTrue(h.choose(screen, LIVE, R.string.audio_context_menu_select));
        assertTrue(h.audio.isPlaying());
        shadowOf(screen).clickMenuItem(R.id.stop);
        h.run();
        assertTrue(h.audio.isStopped());
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAcrossRestarts() throws Exception {
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, h.audio.getRepeatMode());
        click(R.id.indicator_shuffle);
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
        assertTrue(h.choose(screen, LIVE, R.string.audio_context_menu_select));
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Remix Radio") + " " + h.base + "/live",
                send.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(h.choose(screen, 0, R.string.audio_context_menu_share));
        assertEquals(screen.getString(R.string.listening_to, title(0) + " " + ScreenHarness.adapter(screen).getItem(0).url),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    private Dialog trackInfo(int position) {
        assertTrue(h.choose(screen, position, R.string.audio_context_menu_track_info));
        return ShadowDialog.getLatestDialog();
    }

    /** A section's text, or null when the dialog hides it. */
    private static String field(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() {
        Dialog dialog = trackInfo(LIVE);
        assertTrue(dialog.isShowing());
        assertEquals("Remix Radio\n\nDJ - Night Mix", field(dialog, R.id.title_text));
        assertTrue(field(dialog, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTags() {
        Dialog dialog = trackInfo(0);
        assertEquals(title(0), field(dialog, R.id.title_text));
        assertEquals("DJ Remix", field(dialog, R.id.artist_text));
        assertEquals("Remote Mixes", field(dialog, R.id.album_text));
        assertEquals("Every mix in the music server folder.", field(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfAnAssetNotInItsFolderShowsTheTitleAlone() throws Exception {
        reopen(list("asset", "welcome.mp3", "Welcome"));
        Dialog dialog = trackInfo(0);
        assertTrue(dialog.isShowing());
        assertEquals("Welcome", field(dialog, R.id.title_text));
        assertNull(field(dialog, R.id.artist_text));
        assertEquals("From the file", field(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoFinishingAsTheScreenRotatesEndsInAToast() {
        assertTrue(h.pick(screen, LIVE, R.string.audio_context_menu_track_info));
        while (screen.pendingItem != null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        h.rotate(controller);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keepsTrackInfoAndPlaylistAcrossARotation() {
        trackInfo(0);
        Audio507744 rotated = h.rotate(controller);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing() && shadowOf(rotated).getDialogById(2) == dialog);
        assertEquals("DJ Remix", field(dialog, R.id.artist_text));
        assertEquals(4, ScreenHarness.adapter(rotated).getItemCount());
    }

    @Test
    public void drivesPlaybackFromTheRows() {
        assertTrue(h.choose(screen, 0, R.string.audio_context_menu_play));
        assertEquals(title(0), h.audio.getCurrentItem().title);
        assertFalse(h.choose(screen, 1, R.string.audio_context_menu_pause));
        h.audio.seekTo(20000);
        assertTrue(h.choose(screen, 0, R.string.audio_context_menu_restart));
        assertEquals(0, h.audio.getCurrentPosition() / 1000);
        assertTrue(h.choose(screen, 0, R.string.audio_context_menu_pause));
        assertTrue(h.audio.isPaused());
        assertTrue(h.choose(screen, 0, R.string.audio_context_menu_stop));
        assertTrue(h.audio.isStopped());
        assertFalse(h.choose(screen, LIVE, R.string.audio_context_menu_play));
        assertTrue(h.choose(screen, LIVE, R.string.audio_context_menu_select));
        assertEquals("Remix Radio", h.audio.getCurrentItem().title);
    }

    @Test
    public void downloadsAndPlaysATrackFromItsRow() {
        String url = ScreenHarness.adapter(screen).getItem(2).url;
        assertTrue(h.choose(screen, 2, R.string.audio_context_menu_download_and_play));
        assertTrue(h.cache.getCacheItem(url).available);
        assertTrue(h.audio.isPlaying());
        assertEquals(title(2), h.audio.getCurrentItem().title);
    }

    @Test
    public void downloadAndPlayFinishingOnAnotherPlaylistLoadsThisOneFromItsFile() {
        assertTrue(h.pick(screen, 2, R.string.audio_context_menu_download_and_play));
        h.audio.setPlaylist(list("remote", h.base + "/music/other.mp3", "Other"));
        h.audio.getPlaylist().id = "Audio507740/other";
        h.run();
        assertTrue(h.audio.isPlaying());
        assertEquals(ID, h.audio.getPlaylist().id);
        assertEquals(title(2), h.audio.getCurrentItem().title);
    }

    @Test
    public void comingBackForgetsADownloadWhoseFileIsGone() {
        String url = ScreenHarness.adapter(screen).getItem(1).url;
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
        String url = ScreenHarness.adapter(screen).getItem(1).url;
        assertTrue(h.choose(screen, 1, R.string.audio_context_menu_download));
        File file = new File(h.cache.getFilePath(url));
        assertEquals(4224, file.length());
        assertFalse(h.audio.isActive());
        assertTrue(h.choose(screen, 1, R.string.audio_context_menu_delete));
        assertFalse(file.exists() || h.cache.getCacheItem(url).available);
        assertTrue(h.choose(screen, 1, R.string.audio_context_menu_download));
    }

    @Test
    public void cancelsAQueuedDownloadFromItsRow() {
        String url = ScreenHarness.adapter(screen).getItem(0).url;
        assertTrue(h.pick(screen, 0, R.string.audio_context_menu_download));
        Intent download = shadowOf(h.app).getNextStartedService();
        assertTrue(h.choose(screen, 0, R.string.audio_context_menu_cancel_download));
        h.deliver(download);
        h.run();
        assertEquals(CacheItem.Status.CANCELLED, h.cache.getCacheItem(url).status);
        assertFalse(new File(h.cache.getFilePath(url)).exists());
    }

    private static final String RINGTONE = "com.lorvedex.musikdjremix.SetRingtoneService.";
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void setsARingtoneAfterTheWriteSettingsScreenAndTheStoragePermission() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = screen.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertTrue(h.choose(screen, 0, R.string.audio_context_menu_ringtone));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        h.run();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(h.app).grantPermissions(STORAGE);
        screen.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
        h.run();
        Intent set = h.lastSent(SetRingtoneService.class);
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));
        assertEquals(title(0), ((AudioItem) set.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
        assertEquals("Audio507744", set.getStringExtra(RINGTONE + "AUDIO_FOLDER"));
    }

    @Test
    public void setsNotificationAndAlarmSoundsButNotALiveStream() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(h.app).grantPermissions(STORAGE);
        assertTrue(h.choose(screen, 1, R.string.audio_context_menu_notification_sound));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, h.lastSent(SetRingtoneService.class).getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));
        assertTrue(h.choose(screen, LIVE, R.string.audio_context_menu_alarm_sound));
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, h.lastSent(SetRingtoneService.class).getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));
    }
}
