/*
 * Plays one fixed playlist through AudioService and shows its rows, the player controls and a
 * track info dialog. The playlist comes either straight from the track resource arrays or, when it
 * is expandable, from Audio507736_PlaylistManager. That manager loads, expands and saves a JSON
 * file and reports back by local broadcast to PlaylistManagerReceiver. onStart binds the player
 * and cache services and registers both receivers, and onStop saves the playlist, unbinds and
 * unregisters, so the service fields are only usable between the two. AudioServiceReceiver, a
 * once-a-second ticker and CacheSyncTask keep the UI in step with playback, and track info is
 * fetched by tasks started from onPrepareDialog.
 */
package com.lorvedex.musikdjremix;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity to control audio playback of the Audio507736 playlist (no ringtone or sharing entries).
 */
public class Audio507736 extends AndromoActivity implements View.OnClickListener,
                                                            PlaylistAdapter.ItemClickListener,
                                                            PlaylistAdapter.ContextMenuListener {

    // checks whether the parent activity is reachable
    private static AndromoActivity.ReachabilityHelper parentCheck = new AndromoActivity.ReachabilityHelper();

    /**
     * Given to every builder, so each playlist this screen builds carries the same id.
     */
    private final static String PLAYLIST_ID = "Audio507736/playlist_948264_245788_507736";
    /**
     * File name that the playlist manager loads from and saves to for this screen.
     */
    private final static String PLAYLIST_FILE = "Audio507736_playlist.json";
    /**
     * Prefix for the manager's actions and broadcasts. The same string builds the outgoing intents
     * and the receiver's filter, so the two must agree.
     */
    private final static String MANAGER_PREFIX = "com.lorvedex.musikdjremix.Audio507736.PlaylistManager.";
    /**
     * Extra keys for the manager use this prefix, which has no screen name in it.
     */
    private final static String EXTRA_PREFIX = "com.lorvedex.musikdjremix.PlaylistManager.extra.";

    /**
     * Obtained in onCreate. The two receivers below are registered in onStart and unregistered in
     * onStop, and they are null while unregistered.
     */
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver stateReceiver;

    // flag to indicate whether or not playlist is expandable
    private boolean playlistExpandable;

    /**
     * Set in onCreate. layoutManager also supplies the saved scroll index and scrolls to the
     * current track.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until it is built from the resources or delivered by the manager, which is why many
     * paths check for null.
     */
    private Playlist playlist;

    /**
     * True while the track info dialog is showing; saved in the bundle so a restored dialog is
     * refilled.
     */
    boolean showingTrackInfo;
    /**
     * The inflated body of the track info dialog. It is set in onCreateDialog and read in
     * onPrepareDialog, showInfoSection and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of that dialog. It is kept across recreation and reset to 0 for each fresh
     * result.
     */
    int trackInfoScrollY;
    // item whose info is being fetched, and the task fetching it
    AudioItem pendingItem;
    /**
     * Non-null while a fetch runs. The progress dialog's cancel listener and onDestroy cancel it.
     */
    InfoFetchTask pendingLoad;
    // body of the last status page that could not be used (Audio507736TrackInfoListener);
    // a live item whose URL equals it skips the metadata fetch
    volatile String lastBadStatusUrl;

    /**
     * The last text passed to setTrackTitle. It is saved in the bundle and compared with the
     * no_track text in several places.
     */
    private String statusText;

    /**
     * Created on first use by showToast.
     */
    private Toast toast = null;

    /**
     * Starting value. applyColorScheme replaces it when it is given a colour or a toolbar theme is
     * found.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound becomes true in onServiceConnected. serviceBindRequested is true from
     * bindService until onStop and stops onStart from binding again while the first bind is
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Taken from the binders in the connections and null before the first connection. audioService
     * is cleared in onDestroy, and cacheService in onStop or on disconnect.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * At most one runs at a time: a new cache connection cancels the previous task, and onStop
     * cancels it too.
     */
    private CacheSyncTask cacheTask;

    // player UI views
    private SeekBar seekBar;
    /**
     * Looked up lazily by the text setters and then cached.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * updatePlayPauseButtons toggles these so that only one of them is visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private MenuItem refreshMenuItem; // "Refresh" options menu item button
    // set when a refresh animation was requested before the menu item existed
    private boolean refreshPending;
    /**
     * True for expandable playlists. It decides whether onCreateOptionsMenu keeps the refresh
     * item.
     */
    private boolean refreshNeeded;

    /**
     * Phase of the blink, flipped on every blink tick.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Created during construction on the main thread, so posted work runs there; it is used for
     * the dialog work.
     */
    private final Handler handler = new Handler();

    // dialog identifiers
    final static int DIALOG_TRACK_INFO = 2;
    /**
     * Ids passed to showDialog, onCreateDialog and onPrepareDialog. They are package-visible so
     * the helper classes can use them.
     */
    final static int DIALOG_GETTING_INFO = 3;

    // variables to hold strings for track dialog
    String trackInfoTitle;
    /**
     * onPrepareDialog reads these when it fills the track info view. A null or empty value hides
     * its section.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // track to play once the service is available, from the AutoPlayTrack extra; -1 means none
    private int autoPlayTrackIndex = -1;

    /**
     * Bound in onStart. On connect it points the cache at its data files and starts a fresh
     * CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service through serviceRef, and the cast gives the running
            // AudioCacheService instance.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Runs before the task is started, so the task reads the cache after the switch and
            // merge.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeCache("Audio507736_cache.dat");

            // bring the cache entries of the playlist in line with the files and the player
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            // The task reads the activity's fields directly, so its activity must be set before
            // execute.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio507736.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only an unexpected disconnect arrives here. onStop handles the normal unbind and
            // clears the same fields.
            cacheBound = false;
            cacheService = null;
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The base class calls this in its onCreate. It returns true only when the manifest
        // declares one of the activity_000_classes.
        return parentCheck.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same list serves Up navigation and the reachability check.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio507736_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // The base class installs the Toolbar with id toolbar from this layout if the layout has
        // one.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate has already set the content view, so every findViewById below sees
        // audio_main.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio507736_activity_title);

        // inflate the player controls; the inflated root keeps its own id
        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.music_controls);
            // After inflation the stub is removed from the hierarchy. A later
            // findViewById(R.id.music_controls), as in onToolbarSwatchReady, then finds the
            // inflated root only if that root carries the id itself.
            playerStub.setInflatedId(View.NO_ID);
            if (playerStub.inflate() == null) {
                playerStub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        int[] controlIds = {R.id.play, R.id.pause, R.id.prev, R.id.next,
                R.id.indicator_shuffle, R.id.indicator_repeat};
        // Controls missing from the layout are skipped, so a layout without, for example, the
        // repeat indicator still works.
        for (int controlId : controlIds) {
            View control = findViewById(controlId);
            if (control != null) {
                control.setOnClickListener(this);
            }
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not change its own size, which saves a
        // layout pass when the list content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // flag to indicate whether track info is being restored
        boolean restoringTrackInfo = false;

        // Restores what onSaveInstanceState stored, so the keys here must match the ones written
        // there.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");

            // if we were getting track info when the activity was destroyed, get the item here
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch interrupted by recreation also counts as restoring. The playlist load below
            // then passes a max age of 0 instead of one day.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text. statusText also decides in updatePlaybackUi whether the
            // now-playing text replaces it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent. Whichever of updatePlaylistView and onServiceConnected
            // first sees both a playlist and a service plays it and resets it to -1.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1 /* defValue */);
        }

        // While the playlist manager is already loading or expanding, its result arrives through
        // PlaylistManagerReceiver, which is registered in onStart().
        if (! Audio507736_PlaylistManager.isLoadingOrExpanding(this)) {
            // check if playlist items were specified in XML file
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio507736_track_types,
                    R.array.Audio507736_track_files);

            // An expandable playlist comes from the manager's file. The view is filled later, when
            // PLAYLIST_LOADED arrives or when PLAYLIST_NOT_LOADED triggers an expansion.
            if (playlistExpandable) {
                // set boolean to show "Refresh" options menu item button
                refreshNeeded = true;

                // if not restoring track info, reload the playlist once per day
                loadPlaylistFile(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);

            } else {
                // A fixed playlist is built here at once, with the stored shuffle and repeat
                // modes.
                Playlist.PlaylistBuilder builder = newPlaylistBuilder();

                // load the items from tracks in the XML file
                builder = builder.addTracks(
                        this,
                        R.array.Audio507736_track_files,
                        R.array.Audio507736_track_titles,
                        R.array.Audio507736_track_descriptions,
                        R.array.Audio507736_track_types);

                playlist = builder.build();

                // put items from playlist into the recyclerview
                updatePlaylistView();
            }

        } else {
            // On a fresh start the flags are computed here. After recreation they come from the
            // bundle and are left as restored.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio507736_track_types,
                        R.array.Audio507736_track_files);
            }

            // without a menu yet, this only records refreshPending for onCreateOptionsMenu()
            if (Audio507736_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // hardware volume keys adjust the music stream while this activity is in front
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // setup ad banner
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // -1 takes the colour from the toolbar theme. onToolbarSwatchReady calls applyColorScheme
        // again after onPostCreate.
        applyColorScheme(-1);
    }

    /**
     * Tints the player icons and texts with accentColor and derives secondaryColor, the dimmed
     * tone for mode indicators that are off. When colorValue is -1 and the toolbar theme attribute
     * is unset (primaryId 0), accentColor keeps its earlier value and secondaryColor equals it.
     */
    private void applyColorScheme(final int colorValue) {
        // -1 means "use the toolbar theme's colour"
        int primaryId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (colorValue != -1) {
            accentColor = colorValue;
        } else if (primaryId != 0) {
            // Uses the toolbar theme's primary text colour, so the controls match the text drawn
            // on the toolbar.
            accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapContext(this, primaryId));
        }

        // the shuffle and repeat indicators use the dimmed colour while their mode is off
        secondaryColor = accentColor;
        if (primaryId != 0) {
            secondaryColor = ThemeUtils.getDimmedColor(ThemeUtils.wrapContext(this, primaryId), accentColor);
        }

        int[] iconIds = {R.id.play, R.id.pause, R.id.prev, R.id.next};
        for (int iconId : iconIds) {
            ImageView icon = (ImageView) findViewById(iconId);
            if (icon != null) {
                icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }

        int[] textIds = {R.id.track_title, R.id.time_current, R.id.time_total};
        for (int textId : textIds) {
            TextView text = (TextView) findViewById(textId);
            if (text != null) {
                text.setTextColor(accentColor);
            }
        }

        // Called last, because the indicator tints use the colours set just above.
        updateModeIcons();
    }

    /**
     * Paints the player controls with the toolbar's colour and then retints them. The base class
     * always passes -1 as colorValue, which sends applyColorScheme down the toolbar theme path.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatch, final int colorValue) {
        if (swatch != -1) {
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatch);
            }
        }

        applyColorScheme(colorValue);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // bind the player service once; onStop() clears both flags after unbinding
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;

                // The START action and PLAYER_TYPE 0 travel with the bind intent. BIND_AUTO_CREATE
                // creates the service if it is not running yet.
                Intent intent = new Intent("com.lorvedex.musikdjremix.audio.action.START",
                        null,
                        Audio507736.this,
                        AudioService.class);
                intent.putExtra("com.lorvedex.musikdjremix.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // bind the cache service; CacheSyncTask runs once it is connected
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while it is null. onStop unregisters it and
        // sets it back to null, so there is one registration per visible period.
        if (stateReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorvedex.musikdjremix.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lorvedex.musikdjremix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lorvedex.musikdjremix.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lorvedex.musikdjremix.broadcast.ERROR");
            // An intent that carries CATEGORY_DEFAULT matches a filter only if the filter lists
            // that category too.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            stateReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(stateReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            // setup intent receiver to receive playlist loaded & expansion broadcasts
            IntentFilter intentFilter = new IntentFilter(MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(MANAGER_PREFIX + "broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // before the service connects this shows the idle state
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // only expandable playlists are reloaded on restart
        if (playlistExpandable) {
            // An EXPANDED status runs the expansion again, and a SAVED status reloads the file if
            // it is older than a day. Any other status does nothing.
            PlaylistStatus status = Audio507736_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // updated once per day
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so the list position survives even if the process is killed
        // afterwards.
        savePlaylistPosition();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // save the playlist only if the playlist manager is not already saving or expanding
        if (playlistExpandable && !Audio507736_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelled before the unbind. The task's loop checks isCancelled before each item.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceBindRequested also covers a bind whose connection has not arrived yet, and that
        // bind must be undone as well.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (stateReceiver != null) {
            broadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // looked up again after a restart
        titleView = null;
        seekBar = null;

        // Ends the blink and the refresh spin. stopRefreshSpin also clears refreshPending.
        stopTimeBlink();
        stopRefreshSpin();
    }

    @Override
    protected void onDestroy() {
        // A fetch that is still running is cancelled and forgotten before the activity goes away.
        if (pendingLoad != null) {
            pendingLoad.cancel(true);
            pendingLoad = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // a pending item restarts the info fetch when the activity is recreated
        if (pendingItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedState.putString("LastBad7Html", lastBadStatusUrl);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // key is left out and onCreate reads the default of 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // The field values are saved even when no dialog is showing, and onCreate puts them back
        // as they were.
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        savedState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    /**
     * A builder with this screen's playlist id, load mode, stored shuffle and repeat modes and
     * class name.
     */
    private Playlist.PlaylistBuilder newPlaylistBuilder() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = PLAYLIST_ID;
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        return builder;
    }

    /**
     * Expand the playlist in the playlist manager service; the result comes back to
     * PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        // The action, prefixed with MANAGER_PREFIX, is one that PlaylistManagerReceiver's
        // counterpart broadcasts answer.
        Intent serviceIntent = new Intent(MANAGER_PREFIX + "action.EXPAND",
                null,
                getApplicationContext(),
                Audio507736_PlaylistManager.class);

        // the seed playlist is in place before EXPAND is handled
        Audio507736_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());

        // The manager receives resource ids rather than values and reads the arrays itself.
        // SAVE_AFTER_EXPANDING true asks for PLAYLIST_FILE to be written after expanding.
        serviceIntent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audio507736_track_files);
        serviceIntent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audio507736_track_titles);
        serviceIntent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audio507736_track_descriptions);
        serviceIntent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audio507736_track_types);
        serviceIntent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
        serviceIntent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        // show the refresh progress while it expands
        startRefreshSpin();
    }

    /**
     * Refresh the playlist view, restore the list position and start a pending autoplay.
     */
    void updatePlaylistView() {
        // Does nothing until the list view exists.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and afterwards only given the new playlist, so the same
        // adapter serves the list's whole lifetime.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio507736));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }

        // restore scroll position
        int listIndex = getPreferences(Context.MODE_PRIVATE).getInt("listIndex", 0);
        // The index written by savePlaylistPosition, in onPause or before a refresh, or 0 when
        // none was ever saved.
        layoutManager.scrollToPosition(listIndex);

        // autoplay needs a playlist and a bound service; onServiceConnected() does it otherwise
        if ((playlist == null) || (audioService == null)) {
            return;
        }

        // The request is used up once: it is reset to -1 whether or not the track played.
        if (autoPlayTrackIndex >= 0) {
            boolean same = playlist.matches(audioService.getPlaylist());
            // The track plays when the service is active, or when it is paused on a different
            // playlist. For example, if it is paused on this same playlist, the request is dropped
            // and the paused track is kept.
            if ((audioService.isActive())
                    || (audioService.isPaused() && ! same)) {
                playTrackAt(autoPlayTrackIndex);
            }

            autoPlayTrackIndex = -1;
        }
    }

    /**
     * Handle click on a playlist item
     * @param index the zero-based item index
     */
    @Override
    public final void onTrackSelected(final int index) {
        // A negative index is ignored.
        if (index < 0) {
            return;
        }

        playTrackAt(index);
    }

    /**
     * Play track at the specified index
     * @param index the zero-based index into the playlist of the track to play
     */
    private void playTrackAt(final int index) {
        // The UI playlist's selection moves even when playback cannot start below.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Stops when there is no adapter or the adapter has no item at index.
        if ((adapter == null) || (adapter.getItem(index) == null)) {
            return;
        }

        if (audioService != null) {
            // the service gets this playlist before the play intent, so TRACK_INDEX refers to it
            audioService.setPlaylist(playlist);
            // Clears the service's retry count and autoplay flag before the new play request.
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.lorvedex.musikdjremix.extra.TRACK_INDEX", index);

            // started, not only bound, so playback outlives the unbinding in onStop()
            startService(intent);
            // Setting titleView to null makes the next updatePlaybackUi treat the title as unset
            // and show the now-playing text.
            titleView = null;

            // audioService is set here, so this branch is only taken after onServiceDisconnected
            // has cleared serviceBound. The play intent is then used to bind again.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Shared with the other audio screens: REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences(
                "com.lorvedex.musikdjremix.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Set the repeat mode to the requested value
     * @param repeatMode the repeat mode to set
     * @param msg the message to display in the popup, if any
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, final String msg) {
        // The service, the UI playlist, the icon and the stored preference are all updated, so the
        // next builder and the next menu see the new mode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // commit writes synchronously, so a getRepeatMode call right afterwards reads the new
        // value.
        getAudioPrefs().edit().putString("REPEAT_MODE", repeatMode.name()).commit();

        showToast(msg);
    }

    /**
     * Set the shuffle mode to the requested value
     * @param shuffleMode the shuffle mode to set
     * @param msg the message to display in the popup, if any
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffling happens only when switching to SHUFFLE. Switching to SEQUENTIAL only
                // changes the mode field.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        // The order check prevents a second shuffle when the service list already has the UI
        // list's order.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // shuffle the service list unless it already has the order of the UI list
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                    && ((playlist == null) || ! servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        getAudioPrefs().edit().putString("PLAYLIST_MODE", shuffleMode.name()).commit();

        showToast(msg);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Defaults to OFF when nothing is stored. Enum.valueOf throws IllegalArgumentException for
        // a stored name that is not a constant.
        return Playlist.RepeatMode.valueOf(getAudioPrefs().getString(
                "REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Defaults to SEQUENTIAL when nothing is stored, and it parses the same way as
        // getRepeatMode.
        return Playlist.ShuffleMode.valueOf(getAudioPrefs().getString(
                "PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    /**
     * Writes to this activity's own preferences, not the shared audio preferences.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // NO_POSITION (-1) is returned when no row is fully visible; 0 is stored instead
            int listIndex = Math.max(0, layoutManager.findFirstCompletelyVisibleItemPosition());

            SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
            editor.putInt("listIndex", listIndex);

            if (playlist != null) {
                editor.putString("playerState", playlist.playbackState.name());
                editor.putInt("currentTrack", playlist.getCurrentTrackIndex());
            }

            editor.commit();
        }
    }

    /**
     * Fill the options menu; this screen has no share entry.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        menu.removeItem(R.id.share);

        // the refresh item exists only for expandable playlists
        if (refreshNeeded) {
            // Kept so that startRefreshSpin can expand its action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // a refresh requested before the menu existed is shown now
            if (refreshPending) {
                startRefreshSpin();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // false: the base class adds no items of its own.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs every time the menu opens, so the checked entries always follow the stored
        // preferences.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if ((shuffleItem != null) && (shuffleItem.getSubMenu() != null)) {
            int resId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on;
            checkSubMenuItem(shuffleItem.getSubMenu(), resId);
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if ((repeatItem != null) && (repeatItem.getSubMenu() != null)) {
            int resId;
            switch (getRepeatMode()) {
                case ONE_TRACK:
                    resId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    resId = R.id.repeat_mode_all;
                    break;
                default:
                    // OFF, and any mode not listed, checks the off entry.
                    resId = R.id.repeat_mode_off;
                    break;
            }
            checkSubMenuItem(repeatItem.getSubMenu(), resId);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * An id missing from the submenu is skipped.
     */
    private static void checkSubMenuItem(SubMenu subMenu, int resId) {
        MenuItem itemToCheck = subMenu.findItem(resId);
        if (itemToCheck != null) {
            itemToCheck.setChecked(true);
        }
    }

    /**
     * Handle selection of options menu items.
     *
     * @param menuItem The menu item that was selected.
     * @return true if the item was handled, or false to use the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // Stays true except in the default branch, which returns the base class's result; Up is
        // handled there.
        boolean result = true;

        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // scroll to the current track, if any
                int index = (playlist != null) ? playlist.getCurrentTrackIndex() : -1;
                if (index >= 0) {
                    // An offset of 0 puts the row at the top of the list.
                    layoutManager.scrollToPositionWithOffset(index, 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.stop: {
                // Without a bound service the stop entry does nothing.
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;
            }

            case R.id.refresh: {
                // the scroll position is restored once the expanded playlist arrives
                savePlaylistPosition();
                expandPlaylist();
                break;
            }

            case R.id.shuffle_mode_off: {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off: {
                applyRepeatMode(Playlist.RepeatMode.OFF, null);
                break;
            }

            case R.id.repeat_mode_single: {
                applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                break;
            }

            case R.id.repeat_mode_all: {
                applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                break;
            }

            default: {
                result = super.onOptionsItemSelected(menuItem);
                break;
            }
        }

        return result;
    }

    /**
     * True whenever the service holds a playlist that matches the UI one; the player's state is
     * not checked. Most UI updates depend on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) && (playlist != null)
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Adds the track info entry; PlaylistAdapter adds the playback and cache entries (groups
     * 11-19). Every entry uses the row position as its item id.
     *
     * @param contextMenu the context menu that is being built
     * @param position the index of the item in the list
     */
    @Override
    public final void onCreateItemContextMenu(
            final ContextMenu contextMenu,
            final int position) {
        // A null playlist or an out-of-range position adds no entries.
        if ((playlist == null) || (! playlist.isValidIndex(position))) return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);

            // group 6: track info
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);

        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
    }

    /**
     * Handles the context menu entries: 6 track info, 11 download and play, 12 download,
     * 13 cancel download, 14/15 play, 16 pause, 17 stop, 18 reset position, 19 delete cached file.
     *
     * @param item the menu item that was selected
     * @return true if handled, false to use default menu handling
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // the item id is the row position
        int itemPosition = item.getItemId();
        // Items without a row position, and positions outside the playlist, go to the base class.
        if ((itemPosition == -1) || (playlist == null) || ! playlist.isValidIndex(itemPosition)) {
            return super.onContextItemSelected(item);
        }

        AudioItem thisItem = playlist.getItem(itemPosition);
        // pause, stop and reset act on the service only for the current row of this playlist
        boolean currentRow = isCurrentPlaylistPlaying() && playlist.isCurrentIndex(itemPosition);

        switch (item.getGroupId()) {
            case 6: {
                // track info; onPrepareDialog() starts the fetch for pendingItem
                if (thisItem != null) {
                    // pendingItem is set before showDialog, because onPrepareDialog reads it
                    // during that call.
                    pendingItem = thisItem;
                    showDialog(DIALOG_GETTING_INFO);
                }
                break;
            }

            case PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY: {
                // download and play when cached
                if ((thisItem != null) && thisItem.isDownloadable() && (!thisItem.type.isLiveStream())) {
                    // The intent names AudioService directly rather than using audioService, so it
                    // can be built before the service is bound.
                    Intent playIntent = new Intent("com.lorvedex.musikdjremix.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);

                    playIntent.putExtra("com.lorvedex.musikdjremix.extra.TRACK_INDEX", itemPosition);
                    playIntent.putExtra("com.lorvedex.musikdjremix.extra.PLAYER_TYPE", 0);
                    // The playlist id and manager prefix go with the intent, so the service can
                    // identify this playlist when the intent fires after the download.
                    playIntent.putExtra("com.lorvedex.musikdjremix.extra.PLAYLIST_ID", playlist.id);
                    playIntent.putExtra("com.lorvedex.musikdjremix.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio507736_PlaylistManager.getActionPrefix());

                    if ((thisItem.title != null) && (!thisItem.title.isEmpty())) {
                        playIntent.putExtra("com.lorvedex.musikdjremix.extra.TITLE", thisItem.title);
                    }

                    // enable restoration of the playlist when the service autostarts
                    Intent loadIntent = Audio507736_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                    playIntent.putExtra("com.lorvedex.musikdjremix.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(
                                    this,
                                    NotificationIdGenerator.nextId() /* requestCode */,
                                    loadIntent,
                                    PendingIntent.FLAG_IMMUTABLE));

                    // own request codes, so earlier PendingIntents with other extras are not reused
                    PendingIntent playPendingIntent = PendingIntent.getService(
                            this,
                            NotificationIdGenerator.nextId(),
                            playIntent,
                            PendingIntent.FLAG_IMMUTABLE);

                    // With a bound cache service the download starts directly. Otherwise a
                    // DOWNLOAD intent carries the same PendingIntent to the service.
                    if (cacheService != null) {
                        cacheService.startDownload(thisItem.url, false, true, playPendingIntent);
                    } else {
                        Intent downloadService = newCacheIntent("DOWNLOAD", thisItem);
                        downloadService.putExtra("com.lorvedex.musikdjremix.extra.AUTOPLAY", true);
                        downloadService.putExtra("com.lorvedex.musikdjremix.extra.AUTOPLAY_INTENT",
                                playPendingIntent);
                        startService(downloadService);
                    }
                }
                break;
            }

            case PlaylistAdapter.GROUP_DOWNLOAD: {
                // download
                if ((thisItem != null) && thisItem.isDownloadable() && (!thisItem.type.isLiveStream())) {
                    if (cacheService != null) {
                        cacheService.download(thisItem.url);
                    } else {
                        Intent downloadService = newCacheIntent("DOWNLOAD", thisItem);
                        downloadService.putExtra("com.lorvedex.musikdjremix.extra.AUTOPLAY", false);
                        startService(downloadService);
                    }
                }
                break;
            }

            case PlaylistAdapter.GROUP_CANCEL_DOWNLOAD: {
                // cancel download
                if ((thisItem != null) && (cacheService != null)) {
                    // Without a bound cache service this entry does nothing.
                    cacheService.cancelDownload(thisItem.url);
                }
                break;
            }

            case PlaylistAdapter.GROUP_PLAY:
            case PlaylistAdapter.GROUP_SELECT: {
                // Both entries go through playTrackAt.
                playTrackAt(itemPosition);
                break;
            }

            case PlaylistAdapter.GROUP_PAUSE: {
                // pause
                if (currentRow) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case PlaylistAdapter.GROUP_STOP: {
                // stop
                if (currentRow) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case PlaylistAdapter.GROUP_RESTART: {
                // reset the playback position: seek the current track, clear the cached size
                if (currentRow) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                }

                if (cacheService != null) {
                    // Runs for any row, not only the current one, whenever the cache service is
                    // bound.
                    cacheService.setSize(playlist.getTrackUri(itemPosition), 0);
                }

                // The rows are redrawn only when one of the steps above could have run.
                if (currentRow || (cacheService != null)) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
                break;
            }

            case PlaylistAdapter.GROUP_DELETE: {
                // delete the cached file
                if (thisItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteFromCache(thisItem.url);
                    } else {
                        startService(newCacheIntent("DELETE", thisItem));
                    }
                }
                break;
            }

            default: {
                // Unknown groups fall through to the base class. Handled groups return true below.
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Builds an AudioCache action intent for the item's URL. action is appended to the prefix, as
     * with DOWNLOAD or DELETE.
     */
    private Intent newCacheIntent(String action, AudioItem item) {
        Intent intent = new Intent(
                "com.lorvedex.musikdjremix.AudioCache.action." + action,
                null,
                getApplicationContext(),
                AudioCacheService.class);
        intent.putExtra("com.lorvedex.musikdjremix.extra.FROM_URI", item.url);
        return intent;
    }

    /**
     * Fills the track info from stream stats (null or StreamStats.empty() gives the item only) and
     * opens the track info dialog.
     */
    static void showTrackInfoFrom(final Audio507736 owner,
                                  final AudioItem item,
                                  final StreamStats stats) {
        // cleared at once, so a state save after this point does not restart the fetch
        owner.pendingLoad = null;
        // The dialog work below is posted, so these two fields are cleared before it runs.
        owner.pendingItem = null;

        // the dialog work runs on the main thread
        owner.handler.post(new Runnable() {
            @Override
            public void run() {
                owner.removeDialog(DIALOG_GETTING_INFO);

                // StreamStats.empty() is compared by reference
                if ((stats == null) || (stats == StreamStats.empty())) {
                    // Without stats, the title is the item's own title and the stream section is
                    // hidden.
                    owner.trackInfoTitle = item.title;
                    owner.trackInfoShoutcast = "";

                } else {
                    // The platform line separator. Two of them leave an empty line between the
                    // item title and the current song, so title A and song B give A, an empty
                    // line, then B.
                    String LINE_SEPARATOR = System.getProperty("line.separator");

                    if (stats.getCurrentSong().length() > 0) {
                        owner.trackInfoTitle = item.title + LINE_SEPARATOR + LINE_SEPARATOR + stats.getCurrentSong();
                    } else {
                        owner.trackInfoTitle = item.title;
                    }

                    // Any non-zero onlineStatus counts as online.
                    int statusResId = (stats.onlineStatus != 0) ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline;

                    // Five lines: the status, current and unique listeners, peak listeners,
                    // maximum listeners and bitrate, each from its own format string.
                    owner.trackInfoShoutcast = owner.getString(statusResId) + LINE_SEPARATOR
                            + owner.getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + LINE_SEPARATOR
                            + owner.getString(R.string.metadata_peak_listeners, stats.peakListeners) + LINE_SEPARATOR
                            + owner.getString(R.string.metadata_max_listeners, stats.maxListeners) + LINE_SEPARATOR
                            + owner.getString(R.string.metadata_bitrate, stats.bitrate);
                }

                // Stream info never fills artist, album or year, so those sections are hidden.
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
                owner.trackInfoDescription = item.description;
                // Each fresh result starts the dialog scrolled to the top.
                owner.trackInfoScrollY = 0;

                // set before showDialog(), because onPrepareDialog() fills the view only while set
                owner.showingTrackInfo = true;
                owner.showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /**
     * For example, once lastBadStatusUrl equals an item's URL, that item opens the dialog with
     * StreamStats.empty() instead of fetching.
     */
    private boolean isNewStatusUrl(final String url) {
        // a null URL never counts as new, so a live item without a URL skips the metadata fetch
        return (url != null) && (! url.equals(lastBadStatusUrl));
    }

    /**
     * Create and return dialogs for display by the activity
     *
     * @param dialogId the dialog identifier
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case DIALOG_TRACK_INFO: {
                // Inflated without a parent and kept in trackInfoView for onPrepareDialog and
                // state saving.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int whichButton) {
                                // Both OK and cancel clear the flag, so a closed dialog is neither
                                // saved as showing nor filled again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            // the fetch starts in onPrepareDialog(), which also runs when the dialog is restored
            case DIALOG_GETTING_INFO: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                // Cancelling stops the fetch and removes the dialog. The next showDialog then
                // builds a fresh one through onCreateDialog.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingLoad != null) {
                            pendingLoad.cancel(true);
                            pendingLoad = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });

                return pd;
            }

            default: {
                return super.onCreateDialog(dialogId);
            }
        }
    }

    /**
     * Prepare is called after onCreateDialog().
     *
     * @param dialogId       the dialog identifier
     * @param dialogInstance the dialog to prepare
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialogInstance) {
        super.onPrepareDialog(dialogId, dialogInstance);

        switch (dialogId) {
            case DIALOG_GETTING_INFO: {
                // Read into a local variable, because showTrackInfoFrom and the error paths clear
                // the field.
                final AudioItem currentItem = pendingItem;
                if (currentItem == null) {
                    // nothing to fetch, for example a restored dialog whose item was cleared
                    handler.post(new Audio507736ErrorRunnable(this));

                } else if (currentItem.type.isLiveStream()) {
                    // a stream that returned bad HTML before gives no information again
                    if (isNewStatusUrl(currentItem.url)) {
                        MetadataFetchTask metadataFetch = new MetadataFetchTask(
                                new Audio507736TrackInfoListener(this, currentItem));

                        // set before execute(), so a cancel or onDestroy() can stop the task
                        pendingLoad = metadataFetch;
                        // The result arrives through Audio507736TrackInfoListener.
                        metadataFetch.execute(new String[]{currentItem.url});

                    } else {
                        // StreamStats.empty() gives a dialog filled only with the item's title and
                        // description.
                        showTrackInfoFrom(this, currentItem, StreamStats.empty());
                    }

                } else {
                    // Items that are not live streams have their tags read, either from an asset
                    // or over HTTP, with the same callback in both cases.
                    TrackInfoHandler callback = new Audio507736TrackInfoCallback(this, currentItem);

                    if (currentItem.isAsset()) {
                        AssetInfoTask infoFetch = new AssetInfoTask(callback);
                        pendingLoad = infoFetch;

                        try {
                            // assets live in the playlist's folder, if any
                            String url = currentItem.url;
                            // For example, folder music and url a.mp3 open music/a.mp3. A null or
                            // empty folder opens the url as it is.
                            String folder = playlist.folder;
                            if ((folder != null) && (!"".equals(folder))) {
                                url = folder + "/" + url;
                            }

                            // AssetManager.openFd throws for a missing asset and for one stored
                            // compressed in the APK. Both cases end in the catch below.
                            infoFetch.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        } catch (IOException e) {
                            pendingLoad = null;
                            pendingItem = null;

                            // posted so it runs after the current showDialog() call has finished
                            handler.post(new Audio507736TrackInfoRunnable(this, currentItem));
                        }

                    } else {
                        HttpInfoLoader infoFetch = new HttpInfoLoader(callback);
                        pendingLoad = infoFetch;
                        // Like the asset path, the result reaches Audio507736TrackInfoCallback.
                        infoFetch.execute(new String[]{currentItem.url});
                    }
                }

                break;
            }

            case DIALOG_TRACK_INFO: {
                // a non-empty value shows its heading, divider line and text; an empty one hides them
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // An empty title shows the track_has_no_title text instead of hiding the line.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }

                    showInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                    showInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                    showInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                    showInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);

                    // The saved scroll offset is restored only when the description section is
                    // shown.
                    if (showInfoSection(R.id.description_heading, R.id.description_line,
                            R.id.description_text, trackInfoDescription)) {
                        // posted, because scrollTo() before layout is clamped to the empty content
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }

                break;
            }
        }
    }

    /**
     * Shows or hides one heading, divider and text of trackInfoView and returns whether the
     * section is shown. All three ids must exist in the inflated layout.
     */
    private boolean showInfoSection(int headingId, int lineId, int textId, String value) {
        boolean show = (value != null) && (value.length() > 0);
        int visibility = show ? View.VISIBLE : View.GONE;

        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        if (show) {
            // A hidden section keeps its old text, but it is not visible.
            text.setText(value);
        }
        text.setVisibility(visibility);

        return show;
    }

    /**
     * @param view The view that was clicked
     */
    @Override
    public void onClick(final View view) {
        int viewId = view.getId();

        if (viewId == R.id.play) {
            // Play does nothing without a bound service.
            if (audioService != null) {
                // start the player in service, which will load the playlist
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                // The current track of the playlist, or 0 when there is no playlist.
                playIntent.putExtra("com.lorvedex.musikdjremix.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentTrackIndex() : 0);
                playIntent.putExtra("com.lorvedex.musikdjremix.extra.PLAYER_TYPE", 0);
                startService(playIntent);
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
        } else if ((viewId == R.id.prev) || (viewId == R.id.next)) {
            boolean next = (viewId == R.id.next);

            // when the service is not playing this playlist, only the UI selection moves
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(
                        next ? audioService.getNextAction() : audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass()));
            } else if (playlist != null) {
                if (next) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                } else {
                    playlist.previous();
                }
                // The rows are redrawn so the moved selection shows.
                recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The stored preference, not the playlist's field, decides which mode is current.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // the repeat button cycles OFF -> ONE_TRACK -> ALL_TRACKS -> OFF
            switch (getRepeatMode()) {
                case OFF: {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }

                default: {
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Show the playlist refresh progress in the "Refresh" menu item button
     */
    void startRefreshSpin() {
        // without a menu item the request is recorded, and onCreateOptionsMenu() calls this again
        if (refreshMenuItem != null) {
            // Expanding the item's action view shows the progress in the menu.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;

        } else {
            refreshPending = true;
        }
    }

    /**
     * Clears refreshPending even without a menu item, so a request that was recorded earlier is
     * not shown later.
     */
    private void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshPending = false;
    }

    /**
     * Update the UI to reflect the current playback state
     */
    private void updatePlaybackUi() {
        // Looked up on every call, because onStop sets it to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) return;

        // idle state whenever there is no service or the service plays another playlist
        if (! isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();

            // The rows are redrawn to show the idle state.
            if (recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        if (audioService.isActive()) {
            // The bar uses the service's position units, so setProgress, the ticker and seekTo all
            // share the same scale.
            seekBar.setMax(audioService.getDuration());

            // if no title was set yet, show the playing title
            if ((titleView == null) ||
                    (statusText == null) ||
                    (statusText.equals(getString(R.string.no_track)))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // -1 means unknown
            int currentTime = audioService.getCurrentPosition();
            // Math.max keeps an unknown position of -1 off the bar.
            seekBar.setProgress(Math.max(0, currentTime));
            setCurrentTimeText((currentTime != -1) ? TimeFormatter.format(currentTime) : "0:00");

            int duration = audioService.getDuration();
            setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

            // the ticker reschedules itself every second while the service keeps playing
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressTicker, 1000L);
            }
        } else {
            // An inactive service leaves the bar enabled and at 0.
            seekBar.setProgress(0);
        }

        // The listener is replaced on every call, so only the latest one is attached.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
                // only user drags seek
                if (fromUser && isCurrentPlaylistPlaying()) {
                    audioService.seekTo(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    // ask the playlist manager to load the playlist file; the outcome arrives as
    // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
    private void loadPlaylistFile(long expiration) {
        Intent serviceIntent = new Intent(
                MANAGER_PREFIX + "action.LOAD",
                null,
                this,
                Audio507736_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
        // DAY_IN_MILLIS for the daily reload. onCreate passes 0 while track info is showing or
        // being restored.
        serviceIntent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", expiration);

        startService(serviceIntent);
    }

    // save the playlist file; the playlist is handed over before SAVE is handled
    private void savePlaylist() {
        Intent serviceIntent = new Intent(MANAGER_PREFIX + "action.SAVE",
                null,
                this,
                Audio507736_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);

        Audio507736_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // pause shows only while playing this playlist
        boolean showPause = playing && isCurrentPlaylistPlaying();

        // For example, playing is true but the service holds another playlist, so Play stays
        // visible.
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // The icon is the same in both modes, so only the tint tells them apart: accentColor
            // for SHUFFLE and secondaryColor for SEQUENTIAL.
            shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleButton.setColorFilter(
                    (shuffleMode == Playlist.ShuffleMode.SHUFFLE) ? accentColor : secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            // ONE_TRACK uses the repeat-one icon. OFF and ALL_TRACKS share the repeat icon and
            // differ only by tint.
            repeatView.setImageDrawable(getResources().getDrawable(
                    (repeatMode == Playlist.RepeatMode.ONE_TRACK) ?
                            R.drawable.ic_repeat_one_black_24dp :
                            R.drawable.ic_repeat_black_24dp));
            repeatView.setColorFilter(
                    (repeatMode == Playlist.RepeatMode.OFF) ? secondaryColor : accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void showToast(String msg) {
        // A null or empty message shows nothing, which is why the menu handlers pass null.
        if (msg != null && msg.length() > 0) {
            // one toast is reused, so a new message replaces the shown one
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            toast.setText(msg);
            toast.show();
        }
    }

    private void setTotalTimeText(String text) {
        // Looked up once and cached. The text is skipped if the layout has no such view.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText mirrors the shown title
        statusText = text;

        // onStop sets titleView to null, so this lookup runs again after a restart.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Stop blinking the current time and show it again.
     */
    void stopTimeBlink() {
        timeBlinker.stop();
        // Makes the time visible again, because the blink may have stopped on its hidden phase.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        timeBlinker.start();
    }

    // check whether the cached file for the given name exists
    private boolean isCachedFileAvailable(String filename) {
        // Needs a bound cache service and a non-empty name. The path comes from the service, and
        // only the file's existence is checked.
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * Hand the new playlist to the service, keeping the service's current track selected when the
     * playlists match.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();

                // a non-matching service playlist is left alone
                if (!servicePlaylist.isEquivalentTo(playlist)) {
                    // The selection only carries over to a matching list. Otherwise this returns
                    // before setPlaylist and leaves the service unchanged.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // find the service's current item in the new playlist
                    int index = servicePlaylist.getCurrentTrackIndex();
                    AudioItem currentItem = audioService.getCurrentItem();
                    // When the service's index no longer points at its current item, the item is
                    // looked up in the new list, first as an item and then by URL. For example, an
                    // item whose URL sits at row 4 of the new list selects row 4.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), currentItem)) {
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // -1, or any other out-of-range index, leaves the new list's selection as it
                    // is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state, so the UI shows what is
                // playing.
                newPlaylist.playbackState = audioService.getState();
            }

            // Also reached when the service has no playlist yet, which hands it the new list
            // directly.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    // service connection for player service
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();

            serviceBound = true;
            // Refreshes the controls now that a service exists.
            updatePlaybackUi();

            // if the player is paused on this playlist, blink the time
            if (isCurrentPlaylistPlaying()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                // Also needed on reconnect, when no STATE_CHANGED broadcast for Paused will
                // arrive.
                startTimeBlink();
            }

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // a matching service playlist replaces the UI one; an empty one gets the UI list
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // A matching service list becomes the UI's own object, so both share the same
                    // selection and playback state.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                } else {
                    // With an empty or missing service list, the service gets the UI playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // play the track the launching intent asks for
                if (autoPlayTrackIndex >= 0) {
                    // Played here when the service connects after the playlist already exists.
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                }
            }

            // The icons are redrawn from the stored preferences.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService stays set. serviceBound false lets playTrackAt bind again.
            serviceBound = false;
        }
    };

    // cause the current time to "blink" to indicate that the player is paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips visibility between shown and hidden. stopTimeBlink makes it visible
            // again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    // update the seek bar and current time once a second while playing
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            // The chain ends when the service stops playing or when onStop has cleared seekBar.
            if ((audioService != null) && (seekBar != null)) {
                int position = audioService.getCurrentPosition();
                seekBar.setProgress(position);
                // -1 means unknown and shows 0:00.
                setCurrentTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressTicker, 1000L);
                }
            }
        }
    };

    /**
     * Receives the results of Audio507736_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // LOADED and EXPANDED are handled alike: both take the manager's current playlist.
            if ((MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // update the service only if it plays the playlist shown until now or has none
                boolean updateService = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                // updateService has already been computed, against the playlist shown before the
                // replacement below.
                Playlist newPlaylist = Audio507736_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // the stored shuffle and repeat preferences override the playlist's modes
                    playlist = newPlaylist;
                    playlist.repeatMode = getRepeatMode();
                    playlist.shuffleMode = getShuffleMode();

                    // syncServicePlaylist may already hand the list to the service. When
                    // updateService is true it is set again below.
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIcons();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // The controls and the blink are refreshed after the service has the list, so
                    // the matching checks use the new playlist.
                    updatePlaybackUi();
                    if (isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }

                // the refresh progress ends even when no playlist was delivered
                stopRefreshSpin();

            } else if ((MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // rebuild the playlist from the resource arrays
                expandPlaylist();

            } else if ((MANAGER_PREFIX + "broadcast.ERROR").equals(action)) {
                // only a failed or cancelled expansion ends the refresh progress
                String statusName = intent.getStringExtra(EXTRA_PREFIX + "STATUS");
                if (PlaylistStatus.ERROR_EXPANDING.name().equals(statusName)
                        || PlaylistStatus.CANCELLED_EXPANDING.name().equals(statusName)) {
                    stopRefreshSpin();
                }
            }
        }
    }

    /**
     * Receives player state, position, now-playing text and error broadcasts of AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // broadcasts of another playlist's playback do not change this UI
            if (! isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.lorvedex.musikdjremix.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.lorvedex.musikdjremix.extra.STATE");

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button, and resets the progress.
                    case Preparing: {
                        setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        resetProgress();
                        break;
                    }

                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // clear the title unless it shows the no_track text
                        if ((statusText != null) && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing: {
                        // Playing goes through updatePlaybackUi, which also restarts the ticker.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);

                        // blink the current time while paused
                        startTimeBlink();
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Every state change redraws the rows, so they follow the new state.
                recyclerView.getAdapter().notifyDataSetChanged();

            } else if ("com.lorvedex.musikdjremix.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.lorvedex.musikdjremix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.lorvedex.musikdjremix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playingText = intent.getStringExtra("com.lorvedex.musikdjremix.extra.NOW_PLAYING_TEXT");

                // an empty text shows no_track; a text arriving while stopped blanks the title
                if ((playingText == null) || (playingText.length() == 0)) {
                    playingText = getString(R.string.no_track);

                } else if ((audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) && ! statusText.equals(getString(R.string.no_track))) {
                    playingText = "";
                }

                setTrackTitle(playingText);

            } else if ("com.lorvedex.musikdjremix.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.lorvedex.musikdjremix.extra.ERROR_MESSAGE");

                // A null message leaves the title as it is.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    private void resetProgress() {
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Brings the cache entries of the playlist's items in line with the cached files and the
     * player state, then redraws the rows if an entry changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Set by cacheConnection before execute.
         */
        Audio507736 activity;

        @Override
        protected final Boolean doInBackground(final Object... params) {
            // reads the activity's fields directly; the loop re-checks isCancelled() before each item
            Playlist playlist = activity.playlist;
            // The fields are read once here, so later changes on the main thread do not affect
            // this run.
            AudioCacheService cacheService = activity.cacheService;
            AudioService audioService = activity.audioService;
            boolean haveCacheChanged = false;

            if ((playlist == null) || (cacheService == null)) {
                return Boolean.FALSE;
            }

            boolean allowCache = CacheSettings.isAllowed();
            boolean autoCache = CacheSettings.isDownloadAllowed();

            // without the service, or when it plays another playlist, no row is the current item
            boolean inSync = (audioService != null) && playlist.matches(audioService.getPlaylist());
            AudioItem currentItem = inSync ? audioService.getCurrentItem() : AudioItem.empty();

            int listSize = playlist.size();
            // The size is read once, and a cancel stops the loop before the next item.
            for (int i = 0; i < listSize && !isCancelled(); i++) {
                AudioItem audioItem = playlist.getItem(i);
                if (audioItem == null) continue;

                String urlString = audioItem.url;
                boolean isSame = audioItem.isSameAs(currentItem);

                if (cacheService.isCached(urlString)) {
                    CacheItem cacheItem = cacheService.getCacheItem(urlString);
                    // With caching disallowed, fileAvailable is always false, so every available
                    // entry loses its flag.
                    boolean fileAvailable = allowCache && activity.isCachedFileAvailable(cacheItem.fileName);

                    // a flagged entry loses its flag without its file; a DOWNLOADED entry gets it
                    // with its file and is reset to NONE without
                    if (cacheItem.available) {
                        if (!fileAvailable) {
                            cacheService.setFlagged(urlString, false);
                            haveCacheChanged = true;
                        }

                    } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                        if (fileAvailable) {
                            cacheService.setFlagged(urlString, true);
                        } else {
                            cacheService.setItemStatus(urlString, CacheItem.Status.NONE);
                        }

                        haveCacheChanged = true;
                    }

                    if (audioService != null) {
                        CacheItem.Status cacheItemStatus = cacheItem.status;

                        // with auto-cache, a QUEUED file is sent for download; a playing entry
                        // that is not the service's current item is STOPPED
                        if (autoCache && cacheItemStatus == CacheItem.Status.QUEUED) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                cacheService.download(audioItem.url);
                            }

                        } else if ((cacheItemStatus == CacheItem.Status.PLAYING || cacheItemStatus == CacheItem.Status.STREAMING)
                                && (!inSync || !isSame)) {
                            // For example, a row still marked PLAYING after the service moved on
                            // to another track is set to STOPPED.
                            cacheService.setItemStatus(urlString, CacheItem.Status.STOPPED);
                            haveCacheChanged = true;
                        }
                    }
                }

                // the service's current row gets STREAMING, PLAYING or PAUSED from the player state
                if (inSync && isSame) {
                    // STREAMING or PLAYING depends on isStreaming. A stopped service leaves the
                    // row's status unchanged.
                    if (audioService.isPlaying()) {
                        cacheService.setItemStatus(urlString, audioService.isStreaming() ?
                                CacheItem.Status.STREAMING :
                                CacheItem.Status.PLAYING);
                        haveCacheChanged = true;
                    } else if (audioService.isPaused()) {
                        cacheService.setItemStatus(urlString, CacheItem.Status.PAUSED);
                        haveCacheChanged = true;
                    }
                }
            }

            return Boolean.valueOf(haveCacheChanged);
        }

        @Override
        protected final void onPostExecute(final Boolean haveCacheChanged) {
            // Redraws only when an entry changed and the list view still exists.
            if (!isCancelled() && haveCacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
