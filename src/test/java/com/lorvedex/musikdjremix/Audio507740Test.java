/*
 * Robolectric tests drive the Audio507740 screen through a ScreenHarness, checking the list, the
 * player controls, the options and context menus, track info dialogs, downloads and ringtone
 * setting. Its built-in playlist has an asset at row 0, a live stream at row 1 and a remote file
 * at row 2. Each test opens a fresh screen and reads results back through the harness's service,
 * cache, saved file and sent intents. reopen and rotate replace the activity, so controller and
 * screen are always reassigned together. Tests that preset the manager's STATUS to LOADING see the
 * screen wait with no adapter until the load intent runs.
 */
package com.lorvedex.musikdjremix;

import static com.lorvedex.musikdjremix.ScreenHarness.adapter;
import static com.lorvedex.musikdjremix.ScreenHarness.allowWriteSettings;
import static com.lorvedex.musikdjremix.ScreenHarness.field;
import static com.lorvedex.musikdjremix.ScreenHarness.row;
import static com.lorvedex.musikdjremix.ScreenHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

/**
 * Besides the checks shared with the other screens, this class covers the pause blink, the shuffle
 * indicator's tint, a lookup restarted by rotation, and a reloaded list that keeps the playing
 * track.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio507740Test {
    /**
     * Playlist id this screen hands to the service; saved lists reuse it so the manager accepts
     * them as this screen's.
     */
    private static final String ID = "Audio507740/playlist_948264_245788_507740";
    /**
     * File the manager loads from and saves to, and that savedList reads back.
     */
    private static final String LIST_FILE = "Audio507740_playlist.json";
    /**
     * SharedPreferences name where the manager keeps STATUS.
     */
    private static final String MANAGER = "com.lorvedex.musikdjremix.Audio507740.PlaylistManager";
    /**
     * Prefix joined to RINGTONE_TYPE, AUDIO_ITEM and AUDIO_FOLDER to read SetRingtoneService
     * extras.
     */
    private static final String RINGTONE = "com.lorvedex.musikdjremix.SetRingtoneService.";
    /**
     * One array serves both for granting the permission and for the result callbacks.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * The restart test replaces it, so tearDown closes whichever harness is current.
     */
    private ScreenHarness h;
    private ActivityController<Audio507740> controller;
    /**
     * Must be re-read from controller each time controller changes.
     */
    private Audio507740 screen;

    @Before
    public void setUp() throws Exception {
        h = new ScreenHarness();
        controller = h.open(Audio507740.class);
        screen = controller.get();
    }

    @After
    public void tearDown() {
        h.close();
    }

    /**
     * Replaces the controller and re-reads screen so later steps act on the new instance.
     */
    private void reopen() {
        controller = h.reopen(controller, Audio507740.class);
        screen = controller.get();
    }

    /**
     * Row 2 is the remote file; before anything plays the title area shows no_track.
     */
    @Test
    public void showsThePlaylistBuiltFromResources() {
        assertEquals(3, adapter(screen).getItemCount());
        TextView title = (TextView) row(screen, 2).itemView.findViewById(R.id.title);
        assertEquals("Skyline", title.getText().toString());
        assertEquals(ID, h.audio.getPlaylist().id);
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
    }

    @Test
    public void playsTappedTrackAndDrivesItWithTheControls() {
        // Passes the titles of rows 0 and 1 to the shared scenario.
        h.playTappedTrackAndDriveItWithTheControls(screen, "Chime", "Remix Radio");
    }

    /**
     * Row 0 plays and is then paused. While the screen is stopped, 500 ms of idling leaves the
     * current time shown; after coming back, the same 500 ms leaves it hidden, so the time only
     * blinks while the screen is in front.
     */
    @Test
    public void leavingWhilePausedStopsTheBlinkAndComingBackStartsIt() {
        row(screen, 0).itemView.performClick();
        h.run();
        h.click(screen, R.id.pause);
        controller.pause().stop();
        h.idle(500);
        assertTrue(ScreenHarness.shown(screen, R.id.time_current));
        controller.restart().start().resume();
        h.idle(500);
        assertFalse(ScreenHarness.shown(screen, R.id.time_current));
    }

    @Test
    public void stopsFromTheMenu() {
        // Row 2 is started through the context menu's play entry, and the options menu then stops
        // it.
        h.playFromTheRowAndStopFromTheMenu(screen, 2, R.string.audio_context_menu_play);
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        // With nothing current, the menu item can only answer with a toast.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Repeat goes to one track, shuffle turns on, then the menu sets repeat to all tracks, and the
     * last choice wins after the restart.
     */
    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAcrossRestarts() throws Exception {
        h.click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, h.audio.getRepeatMode());
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        // The filter is taken before the click so the tint change from turning shuffle on can be
        // compared against it.
        ColorFilter off = shuffle.getColorFilter();
        h.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertFalse(off.equals(shuffle.getColorFilter()));
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);

        // Full teardown and a closed harness mean the modes checked next can only come from what
        // the first run kept.
        controller.pause().stop().destroy();
        h.close();
        h = new ScreenHarness();
        // Only the service is checked, so the returned controller is not kept.
        h.open(Audio507740.class);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, h.audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, h.audio.getShuffleMode());
    }

    @Test
    public void sharesThePlayingTrackFromTheMenuAndATrackFromItsRow() {
        // Selecting the live row makes it current, so the menu share adds the stream's address,
        // while sharing row 0 from its row sends only the listening text.
        assertTrue(h.choose(screen, 1, R.string.audio_context_menu_select));
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Remix Radio") + " http://localhost:8765/live",
                send.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(h.choose(screen, 0, R.string.audio_context_menu_share));
        assertEquals(screen.getString(R.string.listening_to, "Chime"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * serveTracks runs before the dialog is requested, so a statusCode set earlier is in place for
     * the lookup.
     */
    private Dialog trackInfo(int position) {
        h.serveTracks(screen);
        return h.trackInfo(screen, position);
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPageWithUniqueListeners() {
        Dialog dialog = trackInfo(1);
        assertTrue(dialog.isShowing());
        assertEquals("Remix Radio\n\nDJ - Night Mix", field(dialog, R.id.title_text));
        String[] lines = field(dialog, R.id.shoutcast_text).split("\n");
        assertEquals(screen.getString(R.string.metadata_status_online), lines[0]);
        assertEquals(screen.getString(R.string.metadata_current_listeners, 3, 2), lines[1]);
        assertEquals(null, field(dialog, R.id.artist_text));
    }

    @Test
    public void trackInfoOfALiveStreamWithABadStatusPageShowsItsPlainTitle() {
        // A failing status page leaves only the plain stream name and no status text.
        h.statusCode = 404;
        Dialog dialog = trackInfo(1);
        assertEquals("Remix Radio", field(dialog, R.id.title_text));
        assertEquals(null, field(dialog, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() {
        // The asset's embedded tags fill the artist, album, year and description fields.
        Dialog dialog = trackInfo(0);
        assertEquals("Lorvedex", field(dialog, R.id.artist_text));
        assertEquals("Studio Tones", field(dialog, R.id.album_text));
        assertEquals("2021", field(dialog, R.id.year_text));
        assertEquals("A short tone shipped with the app.", field(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTags() {
        // The remote file's tags are read from the served copy.
        Dialog dialog = trackInfo(2);
        assertEquals("Skyline", field(dialog, R.id.title_text));
        assertEquals("DJ Remix", field(dialog, R.id.artist_text));
        assertEquals("2024", field(dialog, R.id.year_text));
    }

    @Test
    public void trackInfoFinishingAsTheScreenRotatesEndsInAToast() {
        h.serveTracks(screen);
        assertTrue(h.pick(screen, 1, R.string.audio_context_menu_track_info));
        // The loop stops at the first moment pendingItem clears, leaving any later queued work for
        // after the rotation, which must end in the toast.
        while (screen.pendingItem != null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        h.rotate(controller);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The rotated activity must hold the same dialog object under id 2, still showing the tags,
     * and still list all three rows.
     */
    @Test
    public void keepsTrackInfoAndPlaylistAcrossARotation() {
        trackInfo(0);
        Audio507740 rotated = h.rotate(controller);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing() && shadowOf(rotated).getDialogById(2) == dialog);
        assertEquals("Lorvedex", field(dialog, R.id.artist_text));
        assertEquals(3, adapter(rotated).getItemCount());
    }

    /**
     * The lookup for the asset is started and the screen rotated before any main looper task runs.
     * The rotated screen must start it again and end with the dialog under id 2 showing the album
     * tag.
     */
    @Test
    public void aTrackInfoLookupUnderWayStartsAgainAfterARotation() {
        assertTrue(h.pick(screen, 0, R.string.audio_context_menu_track_info));
        Audio507740 rotated = h.rotate(controller);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing() && shadowOf(rotated).getDialogById(2) == dialog);
        assertEquals("Studio Tones", field(dialog, R.id.album_text));
    }

    /** The manager is loading the playlist file (a download's play asked for it) as the screen opens. */
    private void openWhileLoading() {
        // commit writes synchronously, so the reopened screen already sees LOADING and sets no
        // adapter until the load intent has run.
        h.app.getSharedPreferences(MANAGER, 0).edit().putString("STATUS", "LOADING").commit();
        reopen();
        assertEquals(null, adapter(screen));
        h.app.startService(Audio507740_PlaylistManager.createLoadIntent(h.app, LIST_FILE));
        h.run();
    }

    /**
     * Saves a one-track list under this screen's id, with an empty description, for tests that
     * start from a loaded file.
     */
    private void saveList(String file, String title, String type) throws Exception {
        new Playlist.PlaylistStore(new Playlist.PlaylistBuilder(ID, "Saved")
                .addTracks(new String[] {file}, new String[] {title}, new String[] {""}, new String[] {type})
                .build()).save(h.app, LIST_FILE);
    }

    /**
     * Repeat is turned on before the reopen. The list written back after loading carries ONE_TRACK
     * even though the saved list never set it, while the adapter and service hold only the saved
     * track.
     */
    @Test
    public void showsThePlaylistLoadedFromItsFileAndSavesItBack() throws Exception {
        saveList("chime.mp3", "Only", "asset");
        h.click(screen, R.id.indicator_repeat);
        openWhileLoading();
        assertEquals(1, adapter(screen).getItemCount());
        assertEquals("Only", adapter(screen).getItem(0).title);
        assertEquals("Only", h.audio.getPlaylist().getItem(0).title);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, h.savedList(LIST_FILE).repeatMode);
    }

    /**
     * Row 2 plays, then a list with the same resource tracks but the name Saved is stored and
     * loaded. The service takes the new name yet keeps playing index 2, and the row and title stay
     * on that track.
     */
    @Test
    public void aReloadedPlaylistKeepsTheTrackTheServicePlays() throws Exception {
        row(screen, 2).itemView.performClick();
        h.run();
        // Built from the same four resource arrays as the screen's own list, so positions in both
        // lists match.
        new Playlist.PlaylistStore(new Playlist.PlaylistBuilder(ID, "Saved").addTracks(h.app,
                R.array.Audio507740_track_files, R.array.Audio507740_track_titles,
                R.array.Audio507740_track_descriptions, R.array.Audio507740_track_types).build()).save(h.app, LIST_FILE);
        openWhileLoading();
        assertTrue(row(screen, 2).itemView.isActivated());
        assertEquals("Skyline", text(screen, R.id.track_title));
        assertEquals("Saved", h.audio.getPlaylist().name);
        assertTrue(h.audio.isPlaying() && h.audio.getPlaylist().isCurrentIndex(2));
    }

    /**
     * With no file saved, the built-in three rows are used and then saved, leaving three entries
     * in the file.
     */
    @Test
    public void expandsThePlaylistWhenItsFileCannotBeLoaded() throws Exception {
        openWhileLoading();
        assertEquals(3, adapter(screen).getItemCount());
        assertEquals(3, h.savedList(LIST_FILE).size());
    }

    /**
     * The saved asset cannot be opened, so its dialog still shows with the listed title but no
     * tags.
     */
    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsItsPlainTitle() throws Exception {
        saveList("gone.mp3", "Gone", "asset");
        openWhileLoading();
        Dialog dialog = trackInfo(0);
        assertTrue(dialog.isShowing());
        assertEquals("Gone", field(dialog, R.id.title_text));
        assertEquals(null, field(dialog, R.id.artist_text));
    }

    @Test
    public void drivesPlaybackFromTheRows() {
        // Arguments are the asset's title, the remote and live row positions, and the stream's
        // title.
        h.drivePlaybackFromTheRows(screen, "Chime", 2, 1, "Remix Radio");
    }

    /**
     * Serves the tracks for the current screen and returns row 2's address, the cache key for that
     * file.
     */
    private String remote() {
        h.serveTracks(screen);
        return h.base + "/music/skyline.mp3";
    }

    /**
     * The file must end up cached and the service must play that same track.
     */
    @Test
    public void downloadsAndPlaysATrackFromItsRow() {
        String url = remote();
        assertTrue(h.choose(screen, 2, R.string.audio_context_menu_download_and_play));
        assertTrue(h.cache.getCacheItem(url).available);
        assertTrue(h.audio.isPlaying());
        assertEquals("Skyline", h.audio.getCurrentItem().title);
    }

    /**
     * The cached file matches the stub file's length and the service stays inactive. choose
     * reports false for download while the file is cached, and true again once delete has removed
     * the file and the entry.
     */
    @Test
    public void downloadsAndDeletesATrackFromItsRow() {
        String url = remote();
        assertTrue(h.choose(screen, 2, R.string.audio_context_menu_download));
        File file = new File(h.cache.getFilePath(url));
        assertEquals(new File("stubs/music/skyline.mp3").length(), file.length());
        assertFalse(h.audio.isActive());
        assertFalse(h.choose(screen, 2, R.string.audio_context_menu_download));

        assertTrue(h.choose(screen, 2, R.string.audio_context_menu_delete));
        assertFalse(file.exists() || h.cache.getCacheItem(url).available);
        assertTrue(h.choose(screen, 2, R.string.audio_context_menu_download));
    }

    @Test
    public void cancelsAQueuedDownloadFromItsRow() {
        h.serveTracks(screen);
        h.cancelAQueuedDownload(screen, 2);
    }

    /**
     * The file is deleted without the cache being told, and the reopen must mark the entry
     * unavailable. serveTracks is repeated because it takes the new screen.
     */
    @Test
    public void reopeningForgetsADownloadWhoseFileIsGone() {
        String url = remote();
        assertTrue(h.choose(screen, 2, R.string.audio_context_menu_download));
        assertTrue(new File(h.cache.getFilePath(url)).delete());
        reopen();
        assertFalse(h.cache.getCacheItem(url).available);
        h.serveTracks(screen);
        assertTrue(h.choose(screen, 2, R.string.audio_context_menu_download));
    }

    /**
     * With the app op errored, a dialog leads to the write-settings screen. That screen returns
     * cancelled, but the op is allowed by then, so storage is requested with code 1 and granting
     * it sends the ringtone intent for row 0 with this screen's folder.
     */
    @Test
    public void setsARingtoneAfterTheWriteSettingsScreenAndTheStoragePermission() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(screen, AppOpsManager.MODE_ERRORED);
        assertTrue(h.choose(screen, 0, R.string.audio_context_menu_ringtone));
        h.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        allowWriteSettings(screen, AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(h.app).grantPermissions(STORAGE);
        screen.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
        h.run();
        Intent set = h.lastSent(SetRingtoneService.class);
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));
        assertEquals("Chime", ((AudioItem) set.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
        assertEquals("Audio507740", set.getStringExtra(RINGTONE + "AUDIO_FOLDER"));
    }

    /**
     * A due rationale puts a dialog before the storage request with code 2, and a refusal sends
     * nothing. Once granted, the alarm sound is sent at once without any dialog.
     */
    @Test
    public void setsAnAlarmAtOnceWhenAllowedAndNoNotificationSoundWhenStorageIsRefused() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        assertTrue(h.choose(screen, 0, R.string.audio_context_menu_notification_sound));
        h.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(2, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
        h.run();
        assertEquals(null, h.lastSent(SetRingtoneService.class));

        shadowOf(h.app).grantPermissions(STORAGE);
        assertTrue(h.choose(screen, 0, R.string.audio_context_menu_alarm_sound));
        assertEquals(RingtoneManager.TYPE_ALARM, h.lastSent(SetRingtoneService.class).getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));
    }

    /**
     * The service is given a playlist with another id and started directly, so this screen's title
     * stays at no_track.
     */
    @Test
    public void leavesAServiceOnAnotherPlaylistAlone() {
        Playlist other = new Playlist.PlaylistBuilder("Audio507720/other", "Other")
                .addTracks(new String[] {"welcome.mp3"}, new String[] {"Welcome"}, new String[] {""}, new String[] {"asset"}).build();
        h.audio.setPlaylist(other);
        h.audio.onStartCommand(new Intent(h.audio.getPlayAction()), 0, 1);
        h.run();
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
        // Next acts on the service's own playlist, so its only track is still current.
        h.click(screen, R.id.next);
        assertEquals("Welcome", h.audio.getCurrentItem().title);
        assertTrue(row(screen, 1).itemView.isActivated());
    }

    /**
     * An IOException registered for row 2's data source makes the player fail on that track; the
     * service ends stopped and the title shows the error with the track name.
     */
    @Test
    public void showsAPlayerErrorInTheTitle() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(remote()), new IOException("unreachable"));
        row(screen, 2).itemView.performClick();
        h.run();
        assertTrue(h.audio.isStopped());
        assertEquals(screen.getString(R.string.audio_error_playing, "Skyline"), text(screen, R.id.track_title));
    }

    /**
     * Storage is mounted and granted, so only the live stream rule refuses the request, with a
     * toast naming the notification sound and no intent sent.
     */
    @Test
    public void refusesALiveStreamAsSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(h.app).grantPermissions(STORAGE);
        assertTrue(h.choose(screen, 1, R.string.audio_context_menu_notification_sound));
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(null, h.lastSent(SetRingtoneService.class));
    }
}
