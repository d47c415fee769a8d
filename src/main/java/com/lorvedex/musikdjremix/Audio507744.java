/*
 * Drives a music player screen that lists a playlist in a RecyclerView and controls playback
 * through a bound AudioService, with downloads handled by a bound AudioCacheService. onStart binds
 * both services and registers local broadcast receivers for player state, ringtone results and
 * Audio507744_PlaylistManager results, and onStop unbinds and unregisters each of them. The
 * playlist is built directly from resource arrays, or, when the tracks are expandable, loaded or
 * expanded by the playlist manager service. Its broadcasts install the result, hand it to the
 * player through syncServicePlaylist and refresh the list. Shuffle and repeat modes persist in
 * shared preferences and are copied into both the local and the service playlist. Context menu
 * actions lead to ringtone setting, sharing, track info dialogs and cache operations.
 */
package com.lorvedex.musikdjremix;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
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
 * The activity is the click listener for the player buttons and the item click and context menu
 * listener for PlaylistAdapter. It keeps its own Playlist and pushes it into the service when
 * playback starts. Broadcast receivers are inner classes, so they read and change the activity's
 * fields directly. Service callbacks, receivers and AsyncTask results all meet in the same fields.
 */
public class Audio507744 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * The three text views and the seek bar are looked up lazily by their setters. onStop sets
     * trackTitleView and seekBar back to null, so they are found again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Created each time the cache service connects and cancelled in onStop. Its loop checks
     * isCancelled, so cancelling ends a long playlist scan early.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    /**
     * The item whose track info is being fetched. It is written to the instance state as
     * "GettingTrackInfo", and a restored non-null value makes onCreate load the playlist with a
     * max age of zero.
     */
    AudioItem pendingItem;
    /**
     * The running background task that fetches track info. It is cancelled in onDestroy or when
     * the user cancels the progress dialog, and cleared once showTrackInfo delivers a result.
     */
    InfoFetchTask infoTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * When true, the first track is played once the player service connects or the playlist is
     * refreshed. It is cleared after one use, and onCreate always resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in each onPause.
     */
    private boolean configChanging;
    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * A live-stream URL equal to this value skips the metadata fetch and shows empty stream stats.
     * It is volatile because fetch callbacks may run off the main thread. It is saved under the
     * key "LastBad7Html".
     */
    volatile String lastBadStatusUrl;
    private SetRingtoneReceiver ringtoneReceiver;
    private Playlist playlist;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was requested before the refresh menu item existed.
     * onCreateOptionsMenu replays the request once the item is found. The flag is saved across
     * recreation.
     */
    private boolean refreshPending;
    /**
     * Decides whether the refresh menu item is kept. It is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources need the playlist manager to expand them, rather than being
     * built directly from the resource arrays.
     */
    private boolean playlistExpandable;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheLoader pendingLoadTask;
    /**
     * -1 means the app label resource has not been looked up yet. onCreate fills it in once, and
     * it is used as the fallback name in share messages.
     */
    int appLabelResId = -1;
    /**
     * The pending sound type (1 ringtone, 2 notification, 3 alarm), kept across a permission
     * request or a trip to the system settings screen. -1 means nothing is pending.
     */
    private int pendingPermissionCode = -1;
    /**
     * The playlist index that goes with pendingPermissionCode. -1 means no index is pending. Both
     * are reset together on every outcome.
     */
    private int pendingPermissionArg = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting text and icon colour. applyColors replaces it when a theme or override colour is
     * available. Otherwise this start value stays in use.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int backgroundColor;
    /**
     * serviceBound is true only between onServiceConnected and an unbind or disconnect.
     * serviceBinding marks a bind request still waiting for its connection, so onStart does not
     * bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Toggled by each blink tick to alternate the visibility of the current-time view.
     */
    private boolean blinkVisible = false;
    private final Handler uiHandler = new Handler();
    private String statusText;
    /**
     * The display rotation recorded in onCreate, or -1 if no display was returned.
     */
    private int rotation = -1;
    /**
     * The track index from the starting intent's "AutoPlayTrack" extra. -1 means none. It takes
     * priority over autoPlayPending and is cleared after one use.
     */
    private int autoPlayTrack = -1;
    boolean showingTrackInfo;
    private boolean cacheBound;
    /**
     * When the player service connects, this callback fills audioService, refreshes the controls
     * and reconciles the activity's playlist with the one the service holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference whose get() may yield null, so every later use below
            // checks audioService for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the playlists are reconciled, so a player already running
            // on this playlist shows its position and title at once.
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused && blinker != null) {
                    // If the player was playing the selected title and paused, fast blink the current time until the
                    //  user presses play.
                    blinker.start();
                }
            }
            // With no usable service playlist, the activity's own list is handed over. When the
            // service already holds a matching list, the activity adopts the service's instance,
            // so that the current index and playback state shown come from the player itself.
            if (playlist != null && audioService != null) {
                final Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    // The playlist is empty, so set it from the activity fragment
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(svcPlaylist)) {
                    // The playlist is not empty and updated, so use that to update the activity fragment
                    playlist = svcPlaylist;
                    // Change the track that auto-plays the next time so that the player remains on this one
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }
                // The starting intent's track wins over the generic auto-play flag. Both are
                // reset, so auto-play happens at most once per connection. For example,
                // AutoPlayTrack 4 plays track 4 and then sets autoPlayTrack to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn from the stored modes, which getShuffleMode and
            // getRepeatMode read before any playlist or service value.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy, so
            // later calls still reach that object.
            serviceBound = false;
        }
    };
    /**
     * When the cache service connects, the callback selects the shared cache file, merges this
     * screen's own cache file into it, and then starts the sync task. The merge comes first, so
     * the scan sees the merged entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio507744_cache.dat");
            cacheSyncTask = new PlaylistCacheSyncTask();
            cacheSyncTask.activity = Audio507744.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Dropping pendingLoadTask ensures no stale load refers to the lost cache service.
            pendingLoadTask = null;
        }
    };
    /**
     * Each tick flips the current-time view between visible and invisible. Starting from
     * blinkVisible false, the first tick hides the view and sets the flag to true, and the next
     * tick shows it again. stopBlinking forces the view back to visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            final TextView currentTime = currentTimeView;
            if (currentTime != null) {
                if (blinkVisible) {
                    currentTime.setVisibility(View.VISIBLE);
                } else {
                    currentTime.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Moves the seek bar and the time text to the player's position and posts itself again after
     * 1000 ms while the player is playing. It stops on its own once playback stops. A position of
     * -1 shows "0:00" as the time text.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                final SeekBar seekBar = Audio507744.this.seekBar;
                if (seekBar != null) {
                    final int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * Static, so one reachability helper is shared by every instance of this activity.
     */
    private static boolean featureEnabled = true;
    private static AndromoActivity.ReachabilityHelper parentHelper = new AndromoActivity.ReachabilityHelper();
    private View trackInfoView;
    /**
     * The track info dialog's content and scroll offset. All of these are written to the instance
     * state and read back in onCreate, so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent screen can be reached, passing "material" as
        // the second argument.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio507744_activity_title);
    }

    @Override
    protected void setContentView( ) {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // onCreate inflates the controls, wires the click listeners, restores the saved state and
        // then chooses how the playlist is obtained. The colours are applied last, after every
        // view exists.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio507744_activity_title);

        // The controls come from a ViewStub. With NO_ID as the inflated id, the inflated root
        // keeps the id from its own layout instead of taking one from the stub. If inflation
        // yields nothing, the stub is hidden.
        final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);

            View controlsView = musicControls.inflate();
            if (controlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Set listeners for button click events.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Set listeners for "indicator" clicks
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Get a reference to the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelResId == -1) {
            appLabelResId = AppInfo.getAppLabelResId(this);
        }

        // True when a track info fetch was in progress before recreation. Together with
        // showingTrackInfo, it forces a fresh playlist load.
        boolean savedGettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                savedGettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown at once, so the text survives rotation before the player
            // service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // The intent's auto-play track is read here but only acted on once the service
            // connects or the playlist is refreshed.
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Only when the playlist manager is idle does this screen start its own load or build.
        // While a load or expansion is running, the screen waits for that result broadcast and
        // only restores its flags.
        if (!Audio507744_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio507744_track_types, R.array.Audio507744_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // A saved playlist older than one day (86,400,000 ms) is passed with that limit. A
                // visible or pending track info dialog drops the limit to zero.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || savedGettingTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // using the stored shuffle and repeat modes. It is then shown at once through
                // refreshPlaylist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio507744/playlist_948264_245788_507744";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio507744_track_files, R.array.Audio507744_track_titles, R.array.Audio507744_track_descriptions, R.array.Audio507744_track_types);
                trackBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.activityClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylist();
            }
        } else {
            // On a fresh start the refresh flags are worked out here. After recreation, the saved
            // flags are kept instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio507744_track_types, R.array.Audio507744_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio507744_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adContentLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyColors to derive the colours from the toolbar theme.
        applyColors(-1);
    }

    /**
     * colorOverride -1 means derive the active colour from the toolbar theme's primary text
     * colour. Any other value is used as the active colour directly. The inactive colour is a
     * dimmed form of it. The shuffle and repeat indicators start with the inactive colour, and the
     * update methods later switch them to the active colour for enabled modes.
     */
    private void applyColors(int colorOverride) {
        if (colorOverride == -1) {
            int textThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (textThemeId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapContext(this, textThemeId));
            }
        }
        else {
            activeColor = colorOverride;
        }
        inactiveColor = activeColor;
        int textThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (textThemeId != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.wrapContext(this, textThemeId), activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }
        ImageView previousButton = (ImageView) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int defaultColor, int colorOverride) {
        if (defaultColor != -1) {
            backgroundColor = defaultColor;

            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(backgroundColor);
            }
        }

        applyColors(colorOverride);
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected void onStart() {
        // onStart binds both services, creates and registers the three receivers if they are
        // absent, and refreshes the controls. Every step here is undone in onStop.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked, so a second onStart while a bind is still waiting does not issue
        // another bindService.
        if (!serviceBound) {
            if (!serviceBinding) {
                // Bind to the player service.
                serviceBinding = true;
                // The bind intent uses the START action with player type 0, and BIND_AUTO_CREATE
                // creates the service if it is not running.
                final Intent intent = new Intent("com.lorvedex.musikdjremix.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.lorvedex.musikdjremix.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when absent. onStop sets it to null after unregistering,
        // so each start registers exactly one instance.
        if (audioServiceReceiver == null) {
            // Set up the service receiver
            IntentFilter stateFilter = new IntentFilter("com.lorvedex.musikdjremix.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.lorvedex.musikdjremix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.lorvedex.musikdjremix.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.lorvedex.musikdjremix.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.lorvedex.musikdjremix.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.lorvedex.musikdjremix.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.lorvedex.musikdjremix.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter playlistManagerFilter = new IntentFilter("com.lorvedex.musikdjremix.Audio507744.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.lorvedex.musikdjremix.Audio507744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.lorvedex.musikdjremix.Audio507744.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.lorvedex.musikdjremix.Audio507744.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.lorvedex.musikdjremix.Audio507744.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // This runs before the new connection arrives, using any audioService reference kept from
        // an earlier connection.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When the activity comes back, the manager's last status decides the next step. EXPANDED
        // starts a new expansion, SAVED reloads the saved file with a one-day limit, and any other
        // status leaves the list as it is.
        if (playlistExpandable) {
            AdHelper.refreshAd();

            PlaylistStatus status = Audio507744_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long ageLimit = DateUtils.DAY_IN_MILLIS;

                loadPlaylist(ageLimit);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // The list position and playback state are saved on every pause, so refreshPlaylist can
        // scroll back to the same row.
        super.onPause();

        // Save the player state to the SharedPreferences object.
        savePlaylistState();
        configChanging = false;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adContentLayout);
    }

    @Override
    protected void onStop() {
        // Teardown runs in this order: save the playlist if the manager is idle, stop the cache
        // sync, unbind the cache service, unbind the player, then unregister the receivers. The
        // sync task is cancelled before unbinding, because its loop reads audioCacheService.
        super.onStop();

        if (playlistExpandable) {
            // Save the playlist if necessary
            if (!Audio507744_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unbind from the player service, also while its bind still waits for the connection
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister the broadcast receivers.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing these references makes updatePlaybackUi and setTrackTitle look the views up
        // again and rewrite the title after a restart.
        trackTitleView = null;
        seekBar = null;

        // The player connection starts the blink again after a restart.
        stopBlinking();

        // The refresh animation stops here. An expansion still running restarts it through
        // onCreate or onRestart.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the info task keeps a late result from touching this activity after it is
        // gone.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set just before a configuration change destroys the activity. onPause clears
        // it again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Writes everything onCreate reads back, including the track info text and the refresh
        // flags.
        super.onSaveInstanceState(outState);

        // Save the player state to the Bundle object.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadStatusUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the info dialog is showing and its scroll view is
        // found. Otherwise onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist() {
        // Starts the manager's EXPAND action. A playlist holding only the id and modes is first
        // registered as the manager's current playlist. The track resources travel as ids, and
        // SAVE_AFTER_EXPANDING asks the manager to store the result. Completion arrives as a
        // PLAYLIST_EXPANDED or ERROR broadcast.
        final Intent pmIntent = new Intent("com.lorvedex.musikdjremix.Audio507744.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio507744_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio507744/playlist_948264_245788_507744";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio507744_PlaylistManager.setCurrentPlaylist(builder.build());
        pmIntent.putExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.FILES_RES_ID", R.array.Audio507744_track_files);
        pmIntent.putExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio507744_track_titles);
        pmIntent.putExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio507744_track_descriptions);
        pmIntent.putExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio507744_track_types);
        pmIntent.putExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.FILENAME", "Audio507744_playlist.json");
        pmIntent.putExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(pmIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist, and then scrolls
     * to the saved list index. Auto-play runs only if the player is stopped, or is paused on a
     * different playlist. For example, a player paused on this same playlist keeps its track, and
     * the auto-play request is still cleared.
     */
    void refreshPlaylist() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio507744));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is the activity's private store, the same one savePlaylistState writes
        // "listIndex" to. The default 0 scrolls to the top.
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Jump to the saved list position.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                boolean canAutoPlay = (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch));
                if (canAutoPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                boolean canAutoPlay = (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch));
                if (canAutoPlay) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    //
    // ItemClickListener method
    // This is called when an item is clicked.
    //
    @Override
    public final void onTrackSelected(final int itemPosition) {
        // Negative positions come from rows no longer bound to the adapter and are ignored.
        if (itemPosition < 0) {
            return;
        }
        playTrack(itemPosition);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor first, then looks the item up through the adapter. Playback starts
     * only when both the item and the service exist. The service gets this playlist, a zero retry
     * count and auto-play off, followed by a play intent with the index. If the service is not
     * bound, the same intent is used to bind it.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lorvedex.musikdjremix.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next updatePlaybackUi take the new
            // now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * A named preferences file separate from getPreferences. This is where the shuffle and repeat
     * modes live.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences("com.lorvedex.musikdjremix.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and the local playlist, redraws the indicator and
     * stores the mode name under "REPEAT_MODE". commit writes synchronously, so a following
     * getRepeatMode sees the new value. A non-empty message is shown as a toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String userMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (userMessage != null && userMessage.length() > 0) {
            showMessage(userMessage);
        }
    }

    /**
     * Shuffles the local playlist first. The service's playlist is shuffled only if there is no
     * local playlist or hasSameOrder reports a different order, so the two lists are not
     * reshuffled into different orders. The mode is stored under "PLAYLIST_MODE".
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String userMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (userMessage != null && userMessage.length() > 0) {
            showMessage(userMessage);
        }
    }

    /**
     * The stored name comes first, with OFF's name as the default. Enum.valueOf never returns null
     * and throws for an unknown name, so the playlist, service and OFF fallbacks run only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                }
                else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Works the same way as getRepeatMode, using "PLAYLIST_MODE" with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // NO_POSITION (when no row is completely visible, or the list is empty) is stored as
            // 0, so refreshPlaylist always scrolls to a valid index.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            // Save the position of the track list.
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentTrackIndex());
                    }
                    // Commit the change preferences.
                    editor.commit();
                }
            }
        }
    }

    //
    // Methods for building the Options menu
    //

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Keeps the share item as an always-shown action with its icon, or removes it. The refresh
        // item is kept only when needRefreshAction is set. Now that refreshMenuItem exists, a
        // refresh requested earlier is replayed through startRefreshAnimation.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens. Any repeat
     * mode outside the three cases keeps the "off" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Set the shuffle mode item
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // Set the repeat mode item
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    //
    // Handle Options menu item selections
    //
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The repeat items count as handled only when a playlist exists. The shuffle items never
        // set handled, so their selection also passes to the superclass.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The share text is built from the player when it is active. It starts with the
            // now-playing text formatted as "listening to", unless that text is empty or equals
            // the no-track string, and a shareable URL is appended after a space. Otherwise the
            // text comes from the playlist's current item. If both give nothing, the app name is
            // used.
            case R.id.share: {
                String messageText = "";

                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle == null || trackTitle.length() == 0 || trackTitle.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    } else {
                        trackTitle = getString(R.string.listening_to, trackTitle);
                    }
                    messageText = trackTitle;

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }
                        messageText += currentItem.url;
                    }
                }
                else {
                    if (playlist != null) {
                        if (playlist.getCurrentTrackIndex() != -1) {
                            messageText = buildListeningText(playlist.getCurrentItem());
                        }
                    }
                }

                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelResId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(sendIntent);

                handled = true;

                break;
            }

            case R.id.refresh: {
                // The list position is saved before the expansion replaces the playlist, so the
                // refreshed list can scroll back to it.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when a service is connected and its playlist matches this screen's playlist. Most
     * controls and all player broadcasts depend on this check.
     */
    private boolean isPlayingCurrentPlaylist() {
        // Is the player active on the current playlist?
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    //
    // Methods for building the Context menu
    //
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int itemPosition) {
        // Each entry's item id is the row position, and its group id selects the action: 1
        // ringtone, 2 notification, 3 alarm, 4 share, 6 track info. onContextItemSelected reads
        // both back. The ringtone entry needs telephony.
        if (playlist == null || !playlist.isValidIndex(itemPosition)) {
            return;
        }

        AudioItem item = playlist.getItem(itemPosition);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Groups 1 to 3 first check the system write-settings permission, then the storage
        // permission. The PlaylistAdapter groups cover playing and caching. Every handled group
        // returns true. Unknown groups and an id of NO_POSITION go to the superclass.
        final int itemPosition = item.getItemId();
        if (itemPosition == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemPosition);
                    } else {
                        setSoundWithSettingsPermission(1, itemPosition);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemPosition);
                    } else {
                        setSoundWithSettingsPermission(2, itemPosition);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemPosition);
                    } else {
                        setSoundWithSettingsPermission(3, itemPosition);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemPosition);
                        if (selectedItem != null) {
                            String messageText = buildListeningText(selectedItem);
                            if (messageText.length() == 0) {
                                messageText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelResId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Track info sets pendingItem and shows the progress dialog. onPrepareDialog for that
            // dialog then starts the actual fetch.
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemPosition);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        pendingItem = selectedItem;
                        showDialog(Audio507744.DLG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY: {
                // Download and play
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemPosition);
                    // Download-and-play builds a PLAY intent for AudioService with the index,
                    // playlist id and manager prefix, and wraps it in a PendingIntent that the
                    // cache fires when the download is ready. A second PendingIntent lets the
                    // service reload the saved playlist file.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code. Intents with equal actions
                        // and components would otherwise resolve to the same PendingIntent,
                        // because extras do not count in that comparison.
                        final int requestCode = NotificationIdGenerator.nextId();
                        final Playlist servicePlaylist = playlist;
                        final String channelTitle = selectedItem.title;

                        Intent startAudioService = new Intent("com.lorvedex.musikdjremix.audio.action.PLAY", null, this, AudioService.class);
                        startAudioService.putExtra("com.lorvedex.musikdjremix.extra.TRACK_INDEX", itemPosition);
                        startAudioService.putExtra("com.lorvedex.musikdjremix.extra.PLAYER_TYPE", 0);
                        if (servicePlaylist != null) {
                            startAudioService.putExtra("com.lorvedex.musikdjremix.extra.PLAYLIST_ID", servicePlaylist.id);
                        }
                        startAudioService.putExtra("com.lorvedex.musikdjremix.extra.PLAYLIST_MANAGER_PREFIX", Audio507744_PlaylistManager.getActionPrefix());
                        if (channelTitle != null && !channelTitle.isEmpty()) {
                            startAudioService.putExtra("com.lorvedex.musikdjremix.extra.TITLE", channelTitle);
                        }

                        Intent playlistLoadIntent = Audio507744_PlaylistManager.createLoadIntent(this, "Audio507744_playlist.json");
                        final PendingIntent loadPendingIntent = PendingIntent.getService(this, NotificationIdGenerator.nextId(), playlistLoadIntent, 0);
                        startAudioService.putExtra("com.lorvedex.musikdjremix.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, startAudioService, 0);
                        if (pendingIntent != null) {
                            // The bound cache service is called directly. Without it, the same
                            // request is sent as a DOWNLOAD intent with AUTOPLAY true, carrying
                            // the PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.url, false, true, pendingIntent);
                            } else {
                                final Intent cacheIntent = new Intent("com.lorvedex.musikdjremix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.lorvedex.musikdjremix.extra.FROM_URI", selectedItem.url);
                                cacheIntent.putExtra("com.lorvedex.musikdjremix.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.lorvedex.musikdjremix.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case PlaylistAdapter.GROUP_DOWNLOAD: {
                // Download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemPosition);
                    // Plain download skips live streams and non-downloadable items. With the cache
                    // service unbound, a DOWNLOAD intent is sent with AUTOPLAY false.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.url);
                        } else {
                            final Intent cacheIntent = new Intent("com.lorvedex.musikdjremix.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.lorvedex.musikdjremix.extra.FROM_URI", selectedItem.url);
                            cacheIntent.putExtra("com.lorvedex.musikdjremix.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            case PlaylistAdapter.GROUP_CANCEL_DOWNLOAD: {
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemPosition);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.url);
                    }
                }
                break;
            }
            case PlaylistAdapter.GROUP_PLAY:
                playTrack(itemPosition);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case PlaylistAdapter.GROUP_SELECT:
                playTrack(itemPosition);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case PlaylistAdapter.GROUP_PAUSE:
                // Pause
                if (audioService != null && playlist != null) {
                    // Pause acts only when the service is on this playlist and the chosen row is
                    // its current track. Other rows are ignored.
                    boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                    boolean pause = (playlistsMatch && playlist.isCurrentIndex(itemPosition));
                    if (pause) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case PlaylistAdapter.GROUP_STOP:
                // Stop
                if (audioService != null && playlist != null) {
                    boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                    boolean stop = (playlistsMatch && playlist.isCurrentIndex(itemPosition));
                    if (stop) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case PlaylistAdapter.GROUP_RESTART:
                // Rewind
                if (audioService != null && playlist != null) {
                    // On the current track, restart seeks the player to 0 and resets the cached
                    // size. On any other row, only the cached size is reset. The list redraws
                    // whenever something changed.
                    boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                    boolean changed = false;
                    if (playlistsMatch && playlist.isCurrentIndex(itemPosition)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getTrackUri(itemPosition), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getTrackUri(itemPosition), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deleting from the cache goes directly to the bound service, or else through a DELETE
            // intent, which works while unbound.
            case PlaylistAdapter.GROUP_DELETE: {
                // Delete from cache
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemPosition);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(selectedItem.url);
                        } else {
                            final Intent cacheIntent = new Intent("com.lorvedex.musikdjremix.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.lorvedex.musikdjremix.extra.FROM_URI", selectedItem.url);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The sound type and index are kept in fields so the permission callbacks can finish the job.
     * The request code is the sound type (1 to 3), which onRequestPermissionsResult maps back to a
     * RingtoneManager type. When storage permission is already granted, the sound is set at once.
     */
    private void setSoundWithPermission(final int sound, final int audioIndex) {
        pendingPermissionCode = sound;
        pendingPermissionArg = audioIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When Android asks for a rationale, the request starts only after the user
                // presses OK. Cancel, dismissal or any other button clears the pending state.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio507744.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionArg = -1;
                                break;
                        }
                    }
                },  new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionArg = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        sound);
            }
        } else {
            switch (sound) {
                case 1:
                    setAsSound(audioIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(audioIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(audioIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionCode = -1;
            pendingPermissionArg = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button id it receives. The
     * cancel listener covers back presses and outside touches.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener clickListener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Audio507744.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionCode = -1;
        pendingPermissionArg = -1;
    }

    /**
     * Opens the system screen for writing settings for this package, with request code 50.
     * onActivityResult checks the outcome and continues to the storage permission step.
     */
    private void setSoundWithSettingsPermission(final int sound, final int audioIndex) {
        pendingPermissionCode = sound;
        pendingPermissionArg = audioIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lorvedex.musikdjremix"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingPermissionArg = -1;
                        break;
                }
            }
        },  new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingPermissionArg = -1;
            }
        });
    }

    /**
     * Before Android M the permission is granted at install, so true is returned without asking.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * May be called from a background task, so all UI work is posted to the main-thread handler.
     * It removes the progress dialog, fills the info fields and shows the info dialog. The artist,
     * album and year are always blank here.
     */
    void showTrackInfo(final AudioItem item, final StreamStats stats) {
        infoTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(Audio507744.DLG_GETTING_TRACK_INFO);

                    // Show the SHOUTcast metadata
                    if (stats != null && stats != StreamStats.empty()) {
                        // For example, a title "Radio" with the current song "Tune" becomes
                        // "Radio", two line breaks, then "Tune". Empty stats show only the title
                        // and an empty stats section.
                        final String lineBreak = System.getProperty("line.separator");
                        if (stats.getCurrentSong().length() > 0) {
                            trackInfoTitle = item.title + lineBreak + lineBreak + stats.getCurrentSong();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String shoutcastText = getString(stats.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineBreak +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineBreak +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) + lineBreak +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                        trackInfoShoutcast = shoutcastText;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DLG_TRACK_INFO);

                    isNewStatusUrl(item.url);
                }
            });
        }
    }

    /**
     * A null URL counts as not new, so a live stream without a URL shows empty stats instead of
     * fetching.
     */
    private boolean isNewStatusUrl(String url) {
        return (url != null) && !url.equals(lastBadStatusUrl);
    }

    /**
     * Ids for the managed dialogs shown with showDialog and prepared in onPrepareDialog.
     */
    static final int DLG_TRACK_INFO = 2;
    static final int DLG_GETTING_TRACK_INFO = 3;

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(final int id) {
        // The info dialog keeps its inflated view in trackInfoView, so onPrepareDialog and
        // onSaveInstanceState can reach it. OK and cancel both clear showingTrackInfo, so the
        // dialog is not shown again after recreation.
        Dialog dialog = null;
        switch (id) {
            case DLG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DLG_GETTING_TRACK_INFO:
                // Show a progress dialog while the track info is loaded
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog aborts the running fetch and forgets the pending
                // item. The dialog is removed, so the next request builds a new one.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    //
    // Callback method for the OnCreateDialog method
    //
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every showing of a managed dialog. For the info dialog, each section's
        // heading, divider and text are hidden when their value is empty. For the progress dialog,
        // this is where the fetch starts.
        super.onPrepareDialog(id, dialog);
        View heading;
        TextView tv;

        switch (id) {
            case DLG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (tv != null) {
                            String trackTitle = trackInfoTitle;
                            // A null or empty title shows the "no title" string, so the title row
                            // is never blank.
                            if (trackTitle == null || trackTitle.length() == 0) {
                                trackTitle = getString(R.string.track_has_no_title);
                            }
                            tv.setText(trackTitle);
                        }

                        heading = trackInfoView.findViewById(R.id.artist_heading);
                        View divider = trackInfoView.findViewById(R.id.artist_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        divider = trackInfoView.findViewById(R.id.album_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        divider = trackInfoView.findViewById(R.id.year_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        divider = trackInfoView.findViewById(R.id.shoutcast_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        divider = trackInfoView.findViewById(R.id.description_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoDescription);
                                tv.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after layout. Scrolling
                                    // before the content is measured would clamp the offset to 0.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case DLG_GETTING_TRACK_INFO: {
                // Live streams use MetadataFetchTask unless their URL matches lastBadStatusUrl.
                // Assets are read through a file descriptor. Other tracks are fetched over HTTP.
                // All results come back through listener classes that end in showTrackInfo or an
                // error runnable.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose URI equals lastBadStatusUrl skips the fetch and shows the
                        // info with empty stream stats.
                        if (isNewStatusUrl(item.url)) {
                            pendingItem = item;
                            final MetadataFetchTask.Listener metadataCallback = new Audio507744TrackInfoListener(this, item);
                            final MetadataFetchTask fetchTask = new MetadataFetchTask(metadataCallback);
                            infoTask = fetchTask;
                            fetchTask.execute(new String[] { item.url });
                        } else {
                            showTrackInfo(item, StreamStats.empty());
                        }
                    } else {
                        pendingItem = item;
                        final TrackInfoHandler infoCallback = new Audio507744TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
                            infoTask = assetInfoTask;
                            try {
                                final String assetName = item.url;
                                final String folder = playlist.folder;
                                // A non-empty playlist folder is joined to the asset name. For
                                // example, folder "music" and name "a.mp3" give "music/a.mp3".
                                final String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + assetName : assetName;
                                assetInfoTask.execute(new AssetFileDescriptor[] {
                                        Audio507744.this.getAssets().openFd(assetPath) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Audio507744TrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            HttpInfoLoader httpInfoLoader = new HttpInfoLoader(infoCallback);
                            infoTask = httpInfoLoader;
                            httpInfoLoader.execute(new String[] { item.url });
                        }
                    }
                } else {
                    // A missing pending item, as when the dialog is rebuilt without one, posts an
                    // error runnable instead of fetching.
                    if (uiHandler != null) {
                        uiHandler.post(new Audio507744ErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 50:
                // On return from the settings screen, a granted write permission goes back through
                // setSoundWithPermission, which may still ask for storage permission. A refusal
                // clears the pending state.
                if (canWriteSettings()) {
                    if (pendingPermissionCode != -1 && pendingPermissionArg != -1) {
                        setSoundWithPermission(pendingPermissionCode, pendingPermissionArg);
                    }
                }
                else {
                    pendingPermissionCode = -1;
                    pendingPermissionArg = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        // If the device does not have a phone SIM or service, you cannot use a ringtone
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE disables
        // ringtones.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks that external storage is mounted, that the index is valid, that the item is not a
     * live stream, and that a ringtone has telephony. It then hands the item, its folder and the
     * RingtoneManager type to SetRingtoneService. Each failure shows its own toast.
     */
    private void setAsSound(final int itemPosition, final int type) {
        // If the external storage isn't available, don't set the ringtone.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Get the item from the playlist
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemPosition)) {
                    audioItem = playlist.getItem(itemPosition);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getSoundTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lorvedex.musikdjremix.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.lorvedex.musikdjremix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.lorvedex.musikdjremix.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the ringtone, notification and alarm types are accepted. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int type) {
        String typeName;
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
        }
        return typeName;
    }

    /**
     * For example, title "T" with artist "A", no album and year "Y" gives "T (A, Y)". A shareable
     * URL is then appended after a space. An empty title falls back to the URL alone, without the
     * extras. The result is wrapped in the "listening to" string.
     */
    private String buildListeningText(final AudioItem selectedItem) {
        String trackTitle = "";
        if (selectedItem != null) {
            trackTitle = selectedItem.title;
            if (trackTitle == null || trackTitle.length() == 0) {
                String playUrl = selectedItem.url;
                if (playUrl != null && playUrl.length() > 0) {
                    trackTitle = selectedItem.url;
                } else {
                    trackTitle = "";
                }
            } else {
                boolean useArtist = selectedItem.artist != null && selectedItem.artist.length() > 0;
                boolean useAlbum = selectedItem.album != null && selectedItem.album.length() > 0;
                boolean useYear = selectedItem.year != null && selectedItem.year.length() > 0;
                if (useArtist || useAlbum || useYear) {
                    trackTitle += " (";
                    if (useArtist) {
                        trackTitle += selectedItem.artist;
                        if (useAlbum) {
                            trackTitle += ", " + selectedItem.album;
                        }
                        if (useYear) {
                            trackTitle += ", " + selectedItem.year;
                        }
                    } else if (useAlbum) {
                        trackTitle += selectedItem.album;
                        if (useYear) {
                            trackTitle += ", " + selectedItem.year;
                        }
                    } else if (useYear) {
                        trackTitle += selectedItem.year;
                    }
                    trackTitle += ")";
                }
                if (selectedItem.hasShareableUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += selectedItem.url;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    //
    // OnClick handler for the player control buttons.
    //
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }

        final int viewId = view.getId();

        // Play always pushes this playlist into the service and sends its current index, or 0 when
        // there is no playlist, with player type 0.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = (playlist != null) ? playlist.getCurrentTrackIndex() : 0;
                intent.putExtra("com.lorvedex.musikdjremix.extra.TRACK_INDEX", index);
                intent.putExtra("com.lorvedex.musikdjremix.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            // Previous and next go to the service when it is on this playlist. Otherwise they only
            // move the local cursor and redraw the list, without starting playback.
            boolean active = isPlayingCurrentPlaylist();
            if (active) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next) {
            boolean active = isPlayingCurrentPlaylist();
            if (active) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // The shuffle button toggles between sequential and shuffle and shows a toast naming
            // the new state.
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each step.
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view if the menu exists. Otherwise refreshPending is set,
     * so onCreateOptionsMenu starts the animation later.
     */
    void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }

    /**
     * Collapses the action view if present. refreshPending is cleared either way, so a stopped
     * refresh is not replayed by the next menu build.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Finds the seek bar again on each call. When the service is on this playlist, the bar is
     * enabled and sized to the track duration, and the title, times and buttons follow the player.
     * The one-second position updates start only while playing. Otherwise the controls reset to
     * "0:00", the no-track title and a play button, and blinking stops.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isActive()) {
                    // Setup the slider that follows the playback position.
                    // This should be updated by a postDelayed Runnable.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the player only when no title view is cached, no
                    // status text exists, or the text is still the no-track string, so any other
                    // shown status is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int trackDuration = audioService.getDuration();
                    if (trackDuration != -1) {
                        setTotalTime(TimeFormatter.format(trackDuration));
                    } else {
                        setTotalTime("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call. Only drags by the user seek, and only
                // while the service is on this playlist. The time text follows the drag in either
                // case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar sb, int seekPosition, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            boolean active = isPlayingCurrentPlaylist();
                            if (active) {
                                audioService.seekTo(seekPosition);
                            }
                            setCurrentTime(TimeFormatter.format(seekPosition));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {
                    }
                });

                final boolean playing = audioService.isPlaying();

                setPlayPauseVisible(playing);
            } else {
                // Player not active for this playlist
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reconciles cache entries for every playlist track with the files on disk and the player's
     * state. It runs off the main thread, and its Boolean result tells onPostExecute whether the
     * list must redraw. The owning activity must be assigned before execute, as cacheConnection
     * does.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {

        @Override
        protected final void onPostExecute(final Object result) {
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(final Object[] args) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isAllowed();
                boolean autoDownloadEnabled = CacheSettings.isDownloadAllowed();
                if (activity.audioService != null) {
                    final boolean playingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem playlistAudioItem;
                    // Off this playlist, the current item is AudioItem.empty(), so isSameAs finds
                    // no current track in the loop.
                    final AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < count && !isCancelled(); ++trackIndex) {
                        playlistAudioItem = activity.playlist.getItem(trackIndex);
                        if (playlistAudioItem != null) {
                            final String itemName = playlistAudioItem.url;
                            final boolean isCurrentItem = playlistAudioItem.isSameAs(currentItem);
                            final boolean itemCached = activity.audioCacheService.isCached(itemName);
                            if (itemCached) {
                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemName);
                                // An available entry loses its flag when caching is disabled, its
                                // file name is empty, or its file no longer exists.
                                if (cacheItem.available) {
                                    final boolean okCache = (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists());
                                    if (!okCache) {
                                        activity.audioCacheService.setFlagged(itemName, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    final boolean okCache = (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists());
                                    if (okCache) {
                                        activity.audioCacheService.setFlagged(itemName, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemName, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.Status cacheStatus = cacheItem.status;
                                // With auto-download on, queued entries that are downloadable and
                                // not live streams start downloading. Otherwise a PLAYING or
                                // STREAMING status left on a track the player is not on is reset
                                // to STOPPED.
                                if (autoDownloadEnabled && cacheStatus == CacheItem.Status.QUEUED) {
                                    if (playlistAudioItem.isDownloadable() && !playlistAudioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(playlistAudioItem.url);
                                    }
                                } else if ((cacheStatus == CacheItem.Status.PLAYING ||
                                        cacheStatus == CacheItem.Status.STREAMING) &&
                                        (!playingCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(itemName, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            } // (isCached)
                            // The current track's status follows the player: STREAMING or PLAYING
                            // while playing, and PAUSED when paused. A stopped player leaves the
                            // status unchanged.
                            if (playingCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemName, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemName, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    // currently paused
                                    activity.audioCacheService.setItemStatus(itemName, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player connection, only the file checks run. Playback statuses are
                    // left unchanged.
                    final int count = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < count && !isCancelled(); ++trackIndex) {
                        AudioItem playlistAudioItem = activity.playlist.getItem(trackIndex);
                        if (playlistAudioItem != null) {
                            final String itemName = playlistAudioItem.url;
                            final boolean itemCached = activity.audioCacheService.isCached(itemName);
                            if (itemCached) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemName);
                                if (cacheItem.available) {
                                    final boolean okCache = (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists());
                                    if (!okCache) {
                                        activity.audioCacheService.setFlagged(itemName, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    final boolean okCache = (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists());
                                    if (okCache) {
                                        activity.audioCacheService.setFlagged(itemName, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemName, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            } // (isCached)
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        Audio507744 activity;
    }

    /**
     * Starts the manager's LOAD action for the playlist file with the given maximum age. The
     * result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent pmIntent = new Intent("com.lorvedex.musikdjremix.Audio507744.PlaylistManager.action.LOAD", null, this, Audio507744_PlaylistManager.class);
        pmIntent.putExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.FILENAME", "Audio507744_playlist.json");
        pmIntent.putExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(pmIntent);
    }

    /**
     * The playlist to save is passed through the manager's static current playlist, which must be
     * set before the SAVE intent is started.
     */
    private void savePlaylist() {
        final Intent pmIntent = new Intent("com.lorvedex.musikdjremix.Audio507744.PlaylistManager.action.SAVE", null, this, Audio507744_PlaylistManager.class);
        pmIntent.putExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.FILENAME", "Audio507744_playlist.json");
        Audio507744_PlaylistManager.setCurrentPlaylist(playlist);
        startService(pmIntent);
    }

    // Hands the new playlist to the player service, keeping the service's current track when it plays the same list.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // At this point the playlist field already holds the new list, so equivalence is checked
        // against it. A service list that differs and does not match is left alone, and the method
        // returns. Otherwise the current track is found by the service index, or else by the item,
        // or else by its URI. For example, if the playing item moved from index 3 to 5, the new
        // list's cursor is set to 5.
        if (audioService != null && newPlaylist != null) {
            final Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.syncState();
                if (!svcPlaylist.isEquivalentTo(playlist)) {
                    if (!svcPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currentTrackIndex = svcPlaylist.getCurrentTrackIndex();
                    if (currentTrackIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        // Get the current track from the service
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The new list takes the player's state, so the adapter shows the right play or
                // pause mark.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            // Change the track that auto-plays the next time so that the player remains on this one
            audioService.retryCount = 0;
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts. Loaded and expanded playlists replace the
     * activity's list but keep the stored modes, are synced to the player and refresh the list. A
     * failed load starts an expansion. Only an expansion error affects the UI.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lorvedex.musikdjremix.Audio507744.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The match is checked against the old list before it is replaced. A service with
                // no playlist also counts as matching, so it receives the new list too.
                boolean playlistsMatch = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                // The modes are read before the swap, so the stored preferences override whatever
                // modes the loaded file carried.
                Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio507744_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylist();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is saved again, so the manager's file reflects the synced
                    // state and modes.
                    savePlaylist();

                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        final AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused && blinker != null) {
                            // If the player was playing the selected title and paused, fast blink the current time until the
                            //  user presses play.
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.lorvedex.musikdjremix.Audio507744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.lorvedex.musikdjremix.Audio507744.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Works like the loaded case but does not save, because the expand request already
                // asked the manager to save. The refresh animation stops even when no playlist
                // came back.
                boolean playlistsMatch = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = getShuffleMode();
                final Playlist expandedPlaylist = Audio507744_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;
                    syncServicePlaylist(playlist);

                    // Refresh the list
                    refreshPlaylist();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.lorvedex.musikdjremix.Audio507744.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.lorvedex.musikdjremix.Audio507744.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name. valueOf throws on an unknown name.
                // Only an expansion error changes the UI, by stopping the refresh animation.
                String error = intent.getStringExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(error);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    //
    // AudioServiceReceiver class
    // Receives messages sent by the audio service while it is playing.
    //
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                // Ignore notifications while the player is not on this playlist
                return;
            }

            // Update the activity UI based on the action received.
            if ("com.lorvedex.musikdjremix.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.lorvedex.musikdjremix.extra.STATE");
                intent.getIntExtra("com.lorvedex.musikdjremix.extra.PLAYER_TYPE", 0);

                // Preparing shows the pause button and a reset position. Stopped resets the
                // position and clears a real title. Paused starts the fast blink. Playing does a
                // full refresh. After any state change, the list redraws so the row markers
                // follow.
                switch (AudioService.PlaybackState.valueOf(newState)) {
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        setPlayPauseVisible(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar may have been cleared in onStop, so it is looked up again
                        // before reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) Audio507744.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinker != null) {
                            blinker.start();// fast blink
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.lorvedex.musikdjremix.broadcast.POSITION_CHANGED".equals(action)) {
                // The extra defaults to 0 when absent. The bar is moved only if it is still
                // cached.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.lorvedex.musikdjremix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.lorvedex.musikdjremix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no-track string. When the player is stopped and a real
                // title is shown, the title is blanked instead.
                String newText = intent.getStringExtra("com.lorvedex.musikdjremix.extra.NOW_PLAYING_TEXT");
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newText = "";
                    }
                }
                setTrackTitle(newText);
            }
            else if ("com.lorvedex.musikdjremix.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.lorvedex.musikdjremix.broadcast.ERROR".equals(action)) {
                // The error message replaces the title, so it also becomes statusText and is saved
                // with the instance state.
                String errorText = intent.getStringExtra("com.lorvedex.musikdjremix.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Takes no action for any broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }

    }

    /**
     * Registered for the RINGTONE_SET and ERROR broadcasts and takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.lorvedex.musikdjremix.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.lorvedex.musikdjremix.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * One Toast instance is reused, so quick repeated toggles replace its text instead of queueing
     * several toasts.
     */
    private void showMessage(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Shuffle tints the icon with the active colour. Sequential and any other mode restore the
     * plain icon with the inactive colour.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS keeps the plain icon but ends with the
     * active colour, which tells it apart from OFF.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The pause button shows only when the player is playing on this screen's playlist. Otherwise
     * the play button shows. Exactly one of the two is visible whenever both buttons exist.
     */
    private void setPlayPauseVisible(boolean isPlaying) {
        boolean active = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the view up on first use and caches it. A missing view makes the call do nothing.
     */
    private void setTotalTime(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the view is missing. Other code compares it with the
     * no-track string and saves it across recreation.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Stops the blinker only when the time view has been looked up, and forces the view visible so
     * a blink does not leave it hidden.
     */
    void stopBlinking() {
        if (blinker != null) {
            final TextView currentTime = currentTimeView;
            if (currentTime != null) {
                blinker.stop();
                currentTime.setVisibility(View.VISIBLE);
            }
        }
    }
}
