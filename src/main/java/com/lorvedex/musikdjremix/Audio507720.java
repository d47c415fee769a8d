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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Activity that shows a playlist of audio tracks and controls their playback
 * through the AudioService. Tracks can also be cached, shared, or set as
 * ringtone, notification sound or alarm sound.
 */
public class Audio507720 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    // Context menu groups; the first three are also permission request codes.
    private static final int RESULT_SET_RINGTONE = 1;
    private static final int RESULT_SET_NOTIFICATION_SOUND = 2;
    private static final int RESULT_SET_ALARM_SOUND = 3;
    private static final int RESULT_SHARE_TRACK = 4;
    /**
     * onContextItemSelected switches on a menu item's group id and takes the track index from its
     * item id, so each constant here names one action that can apply to any track.
     */
    private static final int RESULT_FILE_INFO = 6;
    /**
     * onCreateItemContextMenu adds only the groups 1 to 4 and 6; the groups from 11 to 19 are
     * handled in onContextItemSelected but are not added by that method.
     */
    private static final int RESULT_DOWNLOAD_AND_PLAY_TRACK = 11;
    private static final int RESULT_DOWNLOAD_TRACK = 12;
    private static final int RESULT_CANCEL_DOWNLOAD = 13;
    private static final int RESULT_PLAY_TRACK = 14;
    private static final int RESULT_SELECT_TRACK = 15;
    private static final int RESULT_PAUSE_TRACK = 16;
    private static final int RESULT_STOP_TRACK = 17;
    private static final int RESULT_RESTART_TRACK = 18;
    private static final int RESULT_DELETE_TRACK = 19;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; they are
     * a separate number space from the menu groups, so sharing the value 2 with
     * RESULT_SET_NOTIFICATION_SOUND does not clash.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int PROGRESS_DIALOG_ID = 3;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; each key must be the
     * same string on both sides, or the read returns null, false or 0 instead of the saved value.
     */
    private static final String TRACK_INFO_DIALOG_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD_STATUS_URL_KEY = "LastBad7Html";
    private static final String PENDING_ITEM_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESC_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String REFRESH_PENDING_KEY = "StartProgressWhenActionReady";
    private static final String REFRESH_NEEDED_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    /**
     * Read from the launching intent's extras, not from the saved bundle; a missing extra gives
     * -1, meaning no track to start.
     */
    private static final String AUTOPLAY_TRACK_KEY = "AutoPlayTrack";
    private static final String AUTOPLAY_FROM_NOTIFICATION_KEY = "fromNotification";

    private static boolean defaultEnabled = true;

    /**
     * True from the cache service's onServiceConnected until onStop unbinds it or the service
     * disconnects; onStart binds only while it is false.
     */
    private boolean cacheBound;
    /**
     * Created anew on each cache connection, and cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    private CacheLoader cacheLoader;

    /**
     * Set from a toolbar swatch in onToolbarSwatchReady and painted as the background of the music
     * controls layout.
     */
    private int toolbarColor;

    /**
     * Taken from the binder in playbackConnection; it stays null until the first connection, is
     * cleared in onDestroy and is not cleared on disconnect, so most uses check it for null rather
     * than checking serviceBound.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it
     * only when null, and onStop unregisters it and sets it back to null, which keeps a second
     * onStart from registering it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * The list being shown. onServiceConnected can replace it with the service's object when the
     * two match, and the PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts replace it with the
     * manager's result. While an expandable playlist is still loading it stays null, and most
     * methods check for that.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, so
     * onSaveInstanceState can store it and onCreate can put it back.
     */
    private String statusText;
    /**
     * Whether the track resources need expanding by the playlist manager; when true, onStop saves
     * the playlist to file and onRestart checks the manager's status.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retaining;

    // Track info dialog state
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's ScrollView; onSaveInstanceState captures it while
     * the dialog shows, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog; onPrepareDialog hides a section when its text is null
     * or empty, and these fields survive recreation through the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; saved as a Parcelable so that after recreation onCreate
     * marks track info as being restored and the progress dialog's onPrepareDialog has an item to
     * fetch for.
     */
    AudioItem pendingItem;
    /**
     * Background fetch for pendingItem; cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo once a result arrives.
     */
    InfoFetchTask infoTask;
    /**
     * Compared in isNewStatusUrl to skip the live stream status fetch; declared volatile so a
     * write from any thread is seen by the next read, and saved in the bundle.
     */
    volatile String lastBadStatusUrl;
    /**
     * True while the track info dialog is open; the dialog's OK and cancel handlers clear it, and
     * onPrepareDialog fills nothing in while it is false.
     */
    boolean showingTrackInfo;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set in onCreateOptionsMenu only when refreshNeeded; while it is null, showRefreshAction
     * records refreshPending instead of expanding the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the options menu existed; onCreateOptionsMenu acts
     * on it, and it is saved across recreation.
     */
    private boolean refreshPending;
    /**
     * Whether the Refresh item stays in the options menu; set for expandable playlists.
     */
    private boolean refreshNeeded;

    /**
     * Looked up again on each updatePlaybackControls and set to null in onStop; progressUpdater
     * stops reposting itself once it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Set to null in onStop and playTrackAt; updatePlaybackControls treats null as a reason to
     * take the title from the service again.
     */
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until AppInfo.getAppLabelResId has been called in onCreate.
     */
    int appLabelResId = -1;
    /**
     * A RESULT_SET_* code naming the sound type that waits on a permission, or -1 when none waits;
     * pendingTrackIndex holds the matching track, and both are reset together.
     */
    private int permissionRequest = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showStatusToast, so a new message replaces the text of one still on
     * screen instead of queuing another.
     */
    private Toast toast = null;
    /**
     * applyColors overwrites normalColor from the toolbar theme or a swatch; dimColor is derived
     * from it and tints the shuffle and repeat indicators while those modes are off.
     */
    private int normalColor = 0xdfffffff;
    private int dimColor = 0xdfffffff;

    /**
     * serviceBinding is set before each bindService and serviceBound when the connection arrives;
     * onStart binds only when both are false, and onStop unbinds when either is true and then
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gate both the entries added in onCreateItemContextMenu and the matching branches in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    // Blinking time display state
    private boolean timeVisible = false;
    /**
     * Created with the activity, so it posts to the main thread; showTrackInfo and the info fetch
     * fallbacks use it to touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;
    /**
     * Track index requested through the launching intent, or -1; it is used once, by
     * onServiceConnected or refreshPlaylistView, and then reset to -1.
     */
    private int autoPlayIndex = -1;

    /**
     * Handles the connection to the AudioService and syncs this activity's
     * playlist with the one held by the service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Runs on the main thread after bindService, so it may come before or after the playlist
        // has loaded; whichever of this method and refreshPlaylistView sees both a playlist and
        // the service handles the autoplay request.
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder iBinder) {
            // The binder exposes the service object itself through serviceRef, so later calls go
            // straight to the service; the null checks that follow allow for get() giving null.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            // Done before the playlist merge, so the controls first reflect what the service holds
            // against this activity's current playlist.
            updatePlaybackControls();

            // If the service is paused on our playlist, blink the time display.
            if (audioService != null && isServicePlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Merges the two playlists. Example: a fresh service holds an empty playlist, so it
            // takes this activity's playlist; if it already holds one that matches this one, the
            // activity adopts the service's object so both share one current index and playback
            // state.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null ||
                        servicePlaylist.size() == 0) {
                    // If the service doesn't have a playlist, or it's empty,
                    // assign the activity's one to it.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Use the service's playlist when it is the same one,
                    // and show it in the adapter.
                    boolean isSamePlaylist = playlist.matches(servicePlaylist);
                    // isSamePlaylist holds matches(), so this branch runs when both describe the
                    // same playlist. A service busy with a different playlist keeps it, and this
                    // activity keeps its own.
                    if (isSamePlaylist) {
                        // From here the activity and the service refer to the same Playlist
                        // object, so track changes made by the service show in this list.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Check if a specific track was requested before this,
                // and start playing that one if so.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            // The icons show the saved preference modes, read through getShuffleMode and
            // getRepeatMode.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps pointing at the old object until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // The cache file is switched and merged before the sync task starts, so the task reads
            // the merged entries.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio507720_cache.dat");
            // The task reads the activity's fields through this reference from its background
            // thread.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio507720.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // cacheLoader is cleared with the flag; audioCacheService itself keeps its last value.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /*
     * Toggles the visibility of the current time display while paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time display. timeVisible starts false, so the first tick hides
            // it.
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /*
     * Updates the seek bar progress every second while the service plays.
     */
    private Runnable progressUpdater = new Runnable() {
        // Reads the position straight from the service and reposts itself after 1000 ms while the
        // service reports playing; it stops once playback pauses, the service reference is null,
        // or seekBar is null after onStop.
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 means the service has no position yet; SeekBar clamps the -1 to 0, and the
                // time text shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // postDelayed on the seek bar runs the next update on the main thread.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**********************************************************************************************
     * Overrides of AndromoActivity methods
     **********************************************************************************************/

    static private AndromoActivity.ReachabilityHelper reachabilityHelper =
            new AndromoActivity.ReachabilityHelper();

    @Override
    protected boolean isParentReachable() {
        return reachabilityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio507720_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Overridden with an empty body, so AndromoActivity's own handling does not run when the user
     * leaves.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**********************************************************************************************
     * Overrides of AppCompatActivity methods
     **********************************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and list, restores saved state, then either builds the playlist
        // directly or asks the playlist manager for it; service binding waits for onStart.
        super.onCreate(savedInstanceState);

        // Set up local broadcast handling for service notifications.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio507720_activity_title);

        // The controls come from a ViewStub; View.NO_ID keeps whatever id the inflated layout's
        // root has instead of giving it the stub's id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields for setPlayPauseVisible, which swaps their
        // visibility; the other buttons only need this activity as click listener.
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

        ImageButton buttonPrev = (ImageButton) findViewById(R.id.prev);
        if (buttonPrev != null) {
            buttonPrev.setOnClickListener(this);
        }

        ImageButton buttonNext = (ImageButton) findViewById(R.id.next);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(this);
        }

        ImageButton buttonShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (buttonShuffle != null) {
            buttonShuffle.setOnClickListener(this);
        }

        ImageButton buttonRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (buttonRepeat != null) {
            buttonRepeat.setOnClickListener(this);
        }

        // Set up the recycler view's layout manager
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once and kept, since the share actions pass it to AppInfo.getAppName.
        if (appLabelResId == -1) {
            appLabelResId = AppInfo.getAppLabelResId(this);
        }

        boolean restoringTrackInfo = false;

        // Restore any previous activity state
        if (savedInstanceState != null) {
            // restoringTrackInfo starts from the saved dialog flag and also becomes true when an
            // info fetch was in flight, which makes the saved playlist load below ask for a max
            // age of 0.
            restoringTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_DIALOG_KEY);
            showingTrackInfo = restoringTrackInfo;
            lastBadStatusUrl = savedInstanceState.getString(LAST_BAD_STATUS_URL_KEY);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(PENDING_ITEM_KEY);
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESC_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            // The title text is put back at once, so the controls show it before the service
            // reconnects.
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean(REFRESH_PENDING_KEY);
            refreshNeeded = savedInstanceState.getBoolean(REFRESH_NEEDED_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }

        // Check the intent for a track to play automatically
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra(AUTOPLAY_TRACK_KEY, -1);
            intent.getBooleanExtra(AUTOPLAY_FROM_NOTIFICATION_KEY, false);
        }

        autoPlayFirst = false;

        // Check whether the playlist manager is already loading or expanding before
        // creating a new playlist and expanding it.
        boolean managerBusy = Audio507720_PlaylistManager.isLoadingOrExpanding(this);

        // While the manager is idle, the resources decide whether the tracks contain wildcards
        // that need expanding.
        if (!managerBusy) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio507720_track_types,
                    R.array.Audio507720_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // A saved playlist may be up to a day old, unless track
                // info is being restored.
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                if ((showingTrackInfo || restoringTrackInfo)) {
                    maxAgeMillis = 0;
                }

                loadPlaylistFile(maxAgeMillis);
            } else {
                // Audio doesn't contain any wildcards, so just
                // create the playlist directly.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id string is given in expandPlaylist, so playlists built either way
                // carry one id.
                builder.playlistId = "Audio507720/playlist_948264_245788_507720";
                builder = builder.addTracks(this,
                        R.array.Audio507720_track_files,
                        R.array.Audio507720_track_titles,
                        R.array.Audio507720_track_descriptions,
                        R.array.Audio507720_track_types);

                // Modes come from the saved preferences through getShuffleMode and getRepeatMode.
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();

                playlist = builder.build();

                // Creates the adapter on this first call, and may start an autoplay if the service
                // is already connected.
                refreshPlaylistView();
            }
        } else {
            // Only check for expansion on the first run, not after a
            // rotation or other lifecycle event.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio507720_track_types,
                        R.array.Audio507720_track_files);
                refreshNeeded = playlistExpandable;
            }

            // If a refresh is still pending at this point
            // just show the refresh progress.
            if (Audio507720_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Make the volume keys control the media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is read once here and stored in the rotation field.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyColors to take the normal color from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Sets normalColor from the toolbar theme when passedSwatch is -1, else from the swatch, then
     * derives dimColor from it and tints the controls. Play, pause, previous, next and the time
     * and title texts take normalColor; shuffle and repeat start dimmed, and updateShuffleIcon and
     * updateRepeatIcon switch them to normalColor when on. Example: with -1 and no toolbar_theme
     * attribute, normalColor keeps its previous value and dimColor equals it.
     */
    private void applyColors(int passedSwatch) {
        // Pick the normal color from the toolbar theme unless one was passed
        if (passedSwatch == -1) {
            int toolbarThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context themedContext = ThemeUtils.wrapContext(this, toolbarThemeId);
                normalColor = ThemeUtils.getPrimaryTextColor(themedContext);
            }
        } else {
            normalColor = passedSwatch;
        }

        // Derive the dimmed color from the toolbar theme, if there is one
        dimColor = normalColor;
        int toolbarThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context themedContext = ThemeUtils.wrapContext(this, toolbarThemeId);
            dimColor = ThemeUtils.getDimmedColor(themedContext, normalColor);
        }

        ImageView imgPlay = (ImageView)findViewById(R.id.play);
        if (imgPlay != null) {
            imgPlay.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imgPause = (ImageView)findViewById(R.id.pause);
        if (imgPause != null) {
            imgPause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txtStatus = (TextView)findViewById(R.id.track_title);
        if (txtStatus != null) {
            txtStatus.setTextColor(normalColor);
        }

        TextView txtTime = (TextView)findViewById(R.id.time_current);
        if (txtTime != null) {
            txtTime.setTextColor(normalColor);
        }

        ImageView imgPrev = (ImageView)findViewById(R.id.prev);
        if (imgPrev != null) {
            imgPrev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imgNext = (ImageView)findViewById(R.id.next);
        if (imgNext != null) {
            imgNext.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imgShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imgShuffle != null) {
            imgShuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imgRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (imgRepeat != null) {
            imgRepeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txtTimeTotal = (TextView)findViewById(R.id.time_total);
        if (txtTimeTotal != null) {
            txtTimeTotal.setTextColor(normalColor);
        }
    }

    /**
     * A swatch of -1 leaves the controls' background alone; darkVibrantSwatch goes to applyColors,
     * where -1 falls back to the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int darkVibrantSwatch) {
        if (swatch != -1) {
            toolbarColor = swatch;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(darkVibrantSwatch);
    }

    /**
     * Returns audio_event: the type name lowercased with _event appended.
     */
    private static String eventKey() {
        return ("Audio").toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        // Binding and receiver registration are guarded by flags and null checks, so an onStart
        // after onStop starts them again without doubling them.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the AudioService so it can keep playing when the
        // activity is in background.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and the
            // player type extra travel with the bind intent.
            Intent intent = new Intent("com.lorvedex.musikdjremix.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.lorvedex.musikdjremix.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Set up local broadcast handling for AudioService notifications.
            IntentFilter broadcastFilter =
                    new IntentFilter("com.lorvedex.musikdjremix.broadcast.STATE_CHANGED");

            broadcastFilter.addAction("com.lorvedex.musikdjremix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.lorvedex.musikdjremix.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.lorvedex.musikdjremix.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.lorvedex.musikdjremix.broadcast.ERROR");
            // CATEGORY_DEFAULT is added so broadcasts carrying that category still match the
            // filter.
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Set up local broadcast handling for ringtone service notifications.
            IntentFilter broadcastFilter =
                    new IntentFilter("com.lorvedex.musikdjremix.SetRingtoneService.RINGTONE_SET");

            broadcastFilter.addAction("com.lorvedex.musikdjremix.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, broadcastFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter broadcastFilter =
                    new IntentFilter("com.lorvedex.musikdjremix.Audio507720.PlaylistManager.broadcast.PLAYLIST_LOADED");

            broadcastFilter.addAction("com.lorvedex.musikdjremix.Audio507720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.lorvedex.musikdjremix.Audio507720.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.lorvedex.musikdjremix.Audio507720.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.lorvedex.musikdjremix.Audio507720.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, broadcastFilter);
            }
        }

        // Sync the view state with the service state.
        updatePlaybackControls();
    }

    @Override
    protected void onRestart() {
        // Acts only for expandable playlists: on return from another activity, an EXPANDED manager
        // status starts a new expansion and a SAVED status reloads the file with a one day max
        // age; any other status does nothing here.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refreshAd();

            // If we're returning from another activity, check
            // the state of the playlist manager.
            PlaylistStatus status = Audio507720_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and playback state are written in onPause, which runs before the
        // activity can be stopped or destroyed.
        savePlaybackPosition();
        retaining = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is busy with it.
        if (playlistExpandable && !Audio507720_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // Stop the cache sync task if it is running
        if (cacheTask != null) {
            // cancel(true) may interrupt the background work, and the sync loop also checks
            // isCancelled before each track.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // If the AudioService is running, leave it running. A bind still waiting for its
        // connection is released too.
        if (serviceBound || serviceBinding) {
            // unbindService leaves alone a service started through startService, so playback
            // continues after this activity unbinds.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Stop listening for service status messages.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop listening for ringtone service status messages.
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Stop listening for playlist status messages.
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Release references to views that are gone.
        trackTitleView = null;
        seekBar = null;
        // The playback connection starts the blink again after a restart.
        stopTimeBlink();
        // Also clears refreshPending, so a later onCreateOptionsMenu does not show progress on its
        // own.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // The info task is cancelled here rather than in onStop, so a fetch carries on across
        // stops while the activity lives.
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
        // Returns the superclass's object unchanged; the flag is set for this recreation and
        // cleared again in onPause.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is written only when set; onCreate gets null for the missing key.
        if (pendingItem != null) {
            outState.putParcelable(PENDING_ITEM_KEY, pendingItem);
        }

        outState.putString(LAST_BAD_STATUS_URL_KEY, lastBadStatusUrl);
        outState.putBoolean(TRACK_INFO_DIALOG_KEY, showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESC_KEY, trackInfoDescription);
        outState.putBoolean(REFRESH_PENDING_KEY, refreshPending);
        outState.putBoolean(REFRESH_NEEDED_KEY, refreshNeeded);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Expand any wildcards in the playlist and save the updated playlist
     * details to a JSON file.
     */
    private void expandPlaylist() {
        // Hands the manager a trackless playlist carrying the id and modes through
        // setCurrentPlaylist, then passes the resource ids of the track arrays and the file name
        // as extras; the result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
        Intent intent = new Intent(
                "com.lorvedex.musikdjremix.Audio507720.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio507720_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio507720/playlist_948264_245788_507720";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // The static slot is filled before startService, so the playlist is in place when the
        // manager handles the intent.
        Audio507720_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
                "com.lorvedex.musikdjremix.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio507720_track_files);
        intent.putExtra(
                "com.lorvedex.musikdjremix.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio507720_track_titles);
        intent.putExtra(
                "com.lorvedex.musikdjremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio507720_track_descriptions);
        intent.putExtra(
                "com.lorvedex.musikdjremix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio507720_track_types);
        intent.putExtra(
                "com.lorvedex.musikdjremix.PlaylistManager.extra.FILENAME", "Audio507720_playlist.json");
        intent.putExtra(
                "com.lorvedex.musikdjremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Send an intent to start the playlist manager
        startService(intent);

        // Show the progress action
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and hands it the playlist afterwards, scrolls to the
     * saved list index, then, if both a playlist and the service exist, starts any requested
     * autoplay.
     */
    void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // Update the recycler view
        if (recyclerView.getAdapter() == null) {
            // This activity is passed for three of the adapter's arguments, along with the
            // playlist and the row layout.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio507720));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore any saved scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPos);
            }
        }

        // Without the service, the autoplay request stays set for onServiceConnected to handle.
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayIndex >= 0) {
            // Play the requested track if the service is stopped, or if it
            // is paused on a different playlist.
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean inEquivalentPlaylist =
                    playlist.matches(servicePlaylist);
            // && binds tighter than ||, so the test reads: stopped, or paused on a playlist that
            // does not match. Example: a service paused on a matching playlist keeps its pause,
            // yet autoPlayIndex is still cleared below.
            if (audioService.isStopped() ||
                    audioService.isPaused() && !inEquivalentPlaylist) {
                playTrackAt(autoPlayIndex);
            }
            autoPlayIndex = -1;
        } else if (autoPlayFirst) {
            // Play the first track under the same conditions.
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean inEquivalentPlaylist =
                    playlist.matches(servicePlaylist);
            if (audioService.isStopped() ||
                    audioService.isPaused() && !inEquivalentPlaylist) {
                playTrackAt(0);
            }
        } else {
            // Neither request is set, so there is nothing more to do.
            return;
        }

        autoPlayFirst = false;
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        eventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's current index first, so even with no service the list holds the
     * selection. With the service, it hands over this playlist, resets retries and autoplay, and
     * sends the play intent with the index; startService keeps the service running after this
     * activity unbinds.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // If the adapter gives no item for the position, nothing is sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lorvedex.musikdjremix.extra.TRACK_INDEX", position);

                // Start playing the new track
                startService(intent);

                // Clearing the cached title view makes the next updatePlaybackControls take the
                // title from the service.
                trackTitleView = null;

                // If the service isn't bound yet, bind it again to
                // ensure notifications go to this object.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackControls();
                }
            }
        }
    }

    /**
     * Repeat and shuffle modes live in this named preferences file, while getPreferences holds
     * this activity's list index and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.lorvedex.musikdjremix.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applied in order to the service, the playlist, the icon and preferences. commit() writes
     * synchronously, and an empty or null toastText shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name so getRepeatMode can read it back with valueOf.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showStatusToast(toastText);
        }
    }

    /**
     * Shuffles this playlist first, then shuffles the service's playlist only when its order is
     * not already the same as this one's. With no activity playlist the service's playlist is
     * shuffled on its own. The mode is then shown on the icon, saved by name, and a non-empty
     * toastText is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        Playlist audioServicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true)) {
                audioServicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showStatusToast(toastText);
        }
    }

    /**
     * An absent key gives OFF through the default, and valueOf never returns null, so the
     * fallbacks below run only when getPrefs gives null. A stored name that is not a RepeatMode
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Use the saved setting first, and a live setting second.
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same rules as getRepeatMode: a missing key gives SEQUENTIAL, and the live fallbacks run only
     * without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Use the saved setting first, and a live setting second.
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Save the list scroll position and the playlist's playback state
     * to the activity preferences.
     */
    private void savePlaybackPosition() {
        // Without a layout manager nothing is saved.
        if (layoutManager == null) {
            return;
        }

        // Save the current list position
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);

                // playerState and currentTrack are written only when a playlist exists.
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentTrackIndex());
                }

                editor.commit();
            }
        }
    }

    /**********************************************************************************************
     * Options menu
     **********************************************************************************************/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is kept as a toolbar icon or removed; Refresh is kept only when refreshNeeded, and
        // a progress request made before the menu existed is applied now.
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show the currently set shuffle and repeat options
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                // Any mode other than ONE_TRACK and ALL_TRACKS checks the Off entry.
                switch (mode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result stays false for items this switch does not handle, which passes them to the
        // superclass.
        boolean result = false;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            result = true;
            break;

        case R.id.refresh:
            // The scroll position is saved before expanding, so the rebuilt list can scroll back
            // to it.
            savePlaybackPosition();
            expandPlaylist();
            eventKey();
            getActivityTitleForAnalytics();
            result = true;
            break;

        // Repeat mode
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
            break;

        // Shuffle mode
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
            result = true;
            break;

        case R.id.share:
            // Share the currently playing or selected track
            String shareText = "";
            String trackText = "";
            AudioItem currentItem = null;

            if (audioService != null && audioService.isActive()) {
                // If the audio service has a track, use it for the text to share.
                trackText = audioService.getNowPlayingText();
                // The no_track text is excluded so it is never shared as a title.
                if (trackText != null && trackText.length() > 0 &&
                        !trackText.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, trackText);
                }

                currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUrl()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }

                    shareText += currentItem.url;
                }
            } else if (playlist != null && playlist.getCurrentTrackIndex() != -1) {
                shareText = describeNowPlaying(playlist.getCurrentItem());
            }

            // If we still don't have any share text, share the app info.
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppInfo.getAppName(this,
                        appLabelResId));
            }

            // Start an intent to allow choosing a method of sharing.
            Intent sendIntent = new Intent();
            // ACTION_SEND with text/plain is started directly, without a chooser.
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sendIntent);
            result = true;
            break;

        default:
            break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * True when the service holds a playlist matching this one, whether it is playing, paused or
     * stopped; the name does not mean audio is sounding.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Every entry uses the track index as its item id and the action as its group id. An invalid
     * index adds nothing; the Track info entry is added only when the item exists, and the
     * ringtone entry only on a device with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int id) {
        if (playlist == null || !playlist.isValidIndex(id)) {
            return;
        }

        // Set the context menu title to the track name of the selected item.
        AudioItem selectedItem = playlist.getItem(id);
        if (selectedItem != null) {
            menu.setHeaderTitle(selectedItem.title);

            menu.add(RESULT_FILE_INFO, id, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Add an entry to set the selected track as ringtone
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(RESULT_SET_RINGTONE, id, 0,
                    R.string.audio_context_menu_ringtone);
        }

        // Add an entry to set the selected track as notification sound
        if (notificationEnabled) {
            menu.add(RESULT_SET_NOTIFICATION_SOUND, id, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        // Add an entry to set the selected track as alarm sound
        if (alarmEnabled) {
            menu.add(RESULT_SET_ALARM_SOUND, id, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        // Add an entry to share the selected track
        if (shareEnabled) {
            menu.add(RESULT_SHARE_TRACK, id, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Splits the menu item into an action (group id) and a track index (item id). result starts
     * true, so every handled group reports the event as consumed even when it does nothing, and
     * only unknown groups reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem contextMenuItem) {
        boolean result = true;

        Intent shareIntent = null;
        String shareText = "";
        AudioItem item = null;
        int trackId = contextMenuItem.getItemId();
        // An item id of -1 cannot be a track index, so the superclass handles it.
        if (trackId == -1) {
            return super.onContextItemSelected(contextMenuItem);
        }

        int groupId = contextMenuItem.getGroupId();
        switch (groupId) {
        case RESULT_FILE_INFO:
            // Show a progress dialog while the track info is fetched
            if (playlist != null) {
                item = playlist.getItem(trackId);

                if (item != null) {
                    item.type.isLiveStream();
                    pendingItem = item;
                    showDialog(PROGRESS_DIALOG_ID);
                }
            }
            break;
        // The sound entries check WRITE_SETTINGS first; on API 23 and up without it,
        // requestWriteSettingsThenSet opens the system screen and onActivityResult resumes into
        // setSoundWithPermission, which then checks storage permission.
        case RESULT_SET_RINGTONE:
            if (!ringtoneEnabled) {
                break;
            }

            if (canWriteSettings()) {
                setSoundWithPermission(RESULT_SET_RINGTONE, trackId);
            } else {
                requestWriteSettingsThenSet(RESULT_SET_RINGTONE, trackId);
            }
            break;
        case RESULT_SET_NOTIFICATION_SOUND:
            if (!notificationEnabled) {
                break;
            }

            if (canWriteSettings()) {
                setSoundWithPermission(RESULT_SET_NOTIFICATION_SOUND, trackId);
            } else {
                requestWriteSettingsThenSet(RESULT_SET_NOTIFICATION_SOUND, trackId);
            }
            break;
        case RESULT_SET_ALARM_SOUND:
            if (!alarmEnabled) {
                break;
            }

            if (canWriteSettings()) {
                setSoundWithPermission(RESULT_SET_ALARM_SOUND, trackId);
            } else {
                requestWriteSettingsThenSet(RESULT_SET_ALARM_SOUND, trackId);
            }
            break;
        case RESULT_SHARE_TRACK:
            if (!shareEnabled) {
                break;
            }

            // Share the selected track
            if (playlist != null) {
                item = playlist.getItem(trackId);

                if (item != null) {
                    shareText = describeNowPlaying(item);
                    if (shareText.length() == 0) {
                        shareText = getString(R.string.listening_to, AppInfo.getAppName(this,
                                appLabelResId));
                    }

                    shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

            if (shareIntent != null) {
                startActivity(shareIntent);
            }
            break;

        // Builds a PLAY intent for AudioService with the track index, playlist id, manager prefix,
        // title and a PendingIntent that loads the saved playlist, wraps it in a PendingIntent,
        // and hands it to the cache service along with the download request.
        case RESULT_DOWNLOAD_AND_PLAY_TRACK:
            if (playlist != null) {
                AudioItem intentItem = playlist.getItem(trackId);
                if (intentItem != null && intentItem.isDownloadable() &&
                        !intentItem.type.isLiveStream()) {
                    // Each PendingIntent gets its own request code from NotificationIdGenerator;
                    // PendingIntents with equal intents and request codes are shared by the
                    // system, and extras do not count toward that equality.
                    int id = NotificationIdGenerator.nextId();
                    String trackTitle = intentItem.title;

                    Intent playIntent = new Intent(
                            "com.lorvedex.musikdjremix.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.lorvedex.musikdjremix.extra.TRACK_INDEX", trackId);
                    playIntent.putExtra("com.lorvedex.musikdjremix.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        playIntent.putExtra(
                                "com.lorvedex.musikdjremix.extra.PLAYLIST_ID", playlist.id);
                    }

                    playIntent.putExtra(
                            "com.lorvedex.musikdjremix.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio507720_PlaylistManager.getActionPrefix());

                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        playIntent.putExtra(
                                "com.lorvedex.musikdjremix.extra.TITLE", trackTitle);
                    }

                    Intent loadIntent = Audio507720_PlaylistManager.createLoadIntent(
                            this,
                            "Audio507720_playlist.json");
                    playIntent.putExtra(
                            "com.lorvedex.musikdjremix.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(
                                    this, NotificationIdGenerator.nextId(),
                                    loadIntent, 0));

                    PendingIntent pendingPlay = PendingIntent.getService(
                            this, id, playIntent, 0);
                    if (pendingPlay != null) {
                        // A bound cache service is called directly; otherwise the same request
                        // goes out as a DOWNLOAD intent with AUTOPLAY true and the PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(
                                    intentItem.url,
                                    false, true, pendingPlay);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.lorvedex.musikdjremix.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "com.lorvedex.musikdjremix.extra.FROM_URI",
                                    intentItem.url);
                            cacheIntent.putExtra(
                                    "com.lorvedex.musikdjremix.extra.AUTOPLAY", true);
                            cacheIntent.putExtra(
                                    "com.lorvedex.musikdjremix.extra.AUTOPLAY_INTENT",
                                    pendingPlay);
                            startService(cacheIntent);
                        }

                        eventKey();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        // Download without playing, as a direct call or as a DOWNLOAD intent with AUTOPLAY false.
        case RESULT_DOWNLOAD_TRACK:
            if (playlist != null) {
                AudioItem intentItem = playlist.getItem(trackId);
                if (intentItem != null && intentItem.isDownloadable() &&
                        !intentItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(intentItem.url);
                    } else {
                        Intent cacheIntent = new Intent(
                                "com.lorvedex.musikdjremix.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        cacheIntent.putExtra(
                                "com.lorvedex.musikdjremix.extra.FROM_URI",
                                intentItem.url);
                        cacheIntent.putExtra(
                                "com.lorvedex.musikdjremix.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                }
            }
            break;

        // Cancelling needs a bound cache service; there is no intent path for it here.
        case RESULT_CANCEL_DOWNLOAD:
            if (playlist != null && audioCacheService != null) {
                AudioItem intentItem = playlist.getItem(trackId);
                if (intentItem != null) {
                    audioCacheService.cancelDownload(intentItem.url);
                }
            }
            break;

        case RESULT_PLAY_TRACK:
            playTrackAt(trackId);
            eventKey();
            getActivityTitleForAnalytics();
            break;

        case RESULT_SELECT_TRACK:
            playTrackAt(trackId);
            eventKey();
            getActivityTitleForAnalytics();
            break;

        // Pause and stop act only when the service holds a matching playlist and the menu's track
        // is its current one; otherwise nothing happens.
        case RESULT_PAUSE_TRACK:
            if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId)) {
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(
                        audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            break;

        case RESULT_STOP_TRACK:
            if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId)) {
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(
                        audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            break;

        // Restart seeks to 0 and sets the cache size to 0 for the current track of a matching
        // playlist; for any other track only the cache size is reset, and only when the cache
        // service is bound.
        case RESULT_RESTART_TRACK:
            if (audioService != null && playlist != null) {
                boolean refresh = false;
                if (playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setSize(
                                playlist.getTrackUri(trackId), 0);
                    }
                    refresh = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setSize(
                            playlist.getTrackUri(trackId), 0);
                    refresh = true;
                }

                if (refresh) {
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        case RESULT_DELETE_TRACK:
            if (playlist != null) {
                AudioItem intentItem = playlist.getItem(trackId);

                if (intentItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteFromCache(intentItem.url);
                    } else {
                        Intent cacheIntent = new Intent(
                                "com.lorvedex.musikdjremix.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        cacheIntent.putExtra(
                                "com.lorvedex.musikdjremix.extra.FROM_URI",
                                intentItem.url);
                        startService(cacheIntent);
                    }
                }
            }
            break;

        default:
            result = super.onContextItemSelected(contextMenuItem);
            break;
        }

        return result;
    }

    /**
     * Stores the request so a dialog or permission result can resume it. Without
     * WRITE_EXTERNAL_STORAGE it asks for it, using the request type as request code, after a
     * rationale dialog when the system wants one; with the permission it dispatches to
     * setRingtoneOrSound at once and clears the stored request.
     */
    private void setSoundWithPermission(int requestType, int trackId) {
        // Save the source values for retrying
        permissionRequest = requestType;
        pendingTrackIndex = trackId;

        if (ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored type becomes the request code, which
                                    // onRequestPermissionsResult switches on.
                                    ActivityCompat.requestPermissions(Audio507720.this,
                                            new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            permissionRequest);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    permissionRequest = -1;
                                    pendingTrackIndex = -1;
                                    break;

                                default:
                                    permissionRequest = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                permissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestType);
            }
        } else {
            // The permission is already granted
            switch (requestType) {
            case RESULT_SET_RINGTONE:
                setRingtoneOrSound(trackId, RingtoneManager.TYPE_RINGTONE);
                break;
            case RESULT_SET_NOTIFICATION_SOUND:
                setRingtoneOrSound(trackId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case RESULT_SET_ALARM_SOUND:
                setRingtoneOrSound(trackId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }

            permissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button argument; dismissing
     * with back or an outside touch goes to onCancel.
     */
    private void showPermissionRationale(String rationale,
                                         DialogInterface.OnClickListener onClick,
                                         DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok,
                        onClick)
                .setNegativeButton(android.R.string.cancel,
                        onClick)
                .setOnCancelListener(onCancel)
                .create().show();
    }

    /**
     * Routes by request code to the sound type and uses the stored track index. An empty
     * grantResults, as after an interrupted request, sets nothing, and the stored request is
     * cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case RESULT_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case RESULT_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case RESULT_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request, then on OK opens the system WRITE_SETTINGS screen for this package with
     * request code 50, which onActivityResult matches to resume.
     */
    private void requestWriteSettingsThenSet(int requestType, int trackId) {
        // Save the source values for retrying
        permissionRequest = requestType;
        pendingTrackIndex = trackId;

        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.
                                    ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.lorvedex.musikdjremix"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;

                        default:
                            permissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Settings.System.canWrite exists from API 23; below that there is no runtime check, so it
     * returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Posts its dialog work to handler so it runs on the main thread whatever thread calls it.
     * infoTask and pendingItem are cleared first, so a recreation does not restart the fetch. A
     * null stats, or the object StreamStats.empty() returns (compared by identity), gives the
     * plain title; otherwise the current song joins the title and five lines fill the status
     * section.
     */
    void showTrackInfo(final AudioItem item, final StreamStats stats) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(PROGRESS_DIALOG_ID);

                    if (stats == null || stats == StreamStats.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSep = System.getProperty("line.separator");
                        // Example: title Radio One with current song Track Two becomes Radio One,
                        // two line separators, then Track Two.
                        if (stats.getCurrentSong().length() > 0) {
                            trackInfoTitle = item.title + lineSep +
                                    lineSep +
                                    stats.getCurrentSong();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // One line each for online status, current and unique listeners, peak
                        // listeners, max listeners and bitrate, joined by the platform line
                        // separator.
                        trackInfoShoutcast =
                            getString(stats.onlineStatus != 0
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline) +
                                    lineSep +
                                    getString(
                                            R.string.metadata_current_listeners,
                                            stats.currentListeners,
                                            stats.uniqueListeners) +
                                    lineSep +
                                    getString(
                                            R.string.metadata_peak_listeners,
                                            stats.peakListeners) +
                                    lineSep +
                                    getString(
                                            R.string.metadata_max_listeners,
                                            stats.maxListeners) +
                                    lineSep +
                                    getString(
                                            R.string.metadata_bitrate,
                                            stats.bitrate);
                    }

                    // onPrepareDialog() fills in the dialog from these fields.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog calls onCreateDialog only the first time and onPrepareDialog
                    // every time, and onPrepareDialog fills the dialog from these fields.
                    showDialog(TRACK_INFO_DIALOG_ID);

                    isNewStatusUrl(item.url);
                }
            });
        }
    }

    /**
     * True only for a non-null url that differs from lastBadStatusUrl, which is saved and restored with
     * the instance state.
     */
    private boolean isNewStatusUrl(String url) {
        return url != null && !url.equals(lastBadStatusUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case TRACK_INFO_DIALOG_ID:
            LayoutInflater inflater = LayoutInflater.from(this);
            // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
            // views.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Clearing the flag keeps the dialog from being filled again after
                        // recreation.
                        public void onClick(DialogInterface dialogInterface, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;

        case PROGRESS_DIALOG_ID:
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;

            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            // Cancelling stops the fetch and removes the dialog, so the next showDialog builds it
            // anew; with no task running, cancel leaves pendingItem set.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancel trying to find the info.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;

                        removeDialog(PROGRESS_DIALOG_ID);
                    }
                }
            });
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case TRACK_INFO_DIALOG_ID:
            // Nothing is filled while the flag is false or before onCreateDialog has built the
            // view.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            // Each of the five sections below shows its heading, divider and text when the text is
            // non-empty and hides all three with GONE otherwise; only the title has a fallback
            // text.
            TextView titleView = (TextView) trackInfoView.findViewById(
                    R.id.title_text);
            if (titleView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleView.setText(trackInfoTitle);
                } else {
                    titleView.setText(getString(R.string.track_has_no_title));
                }
            }

            View artistHeadingView =
                    trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView =
                    trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView =
                    (TextView) trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE); }

                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE); }

                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE); }

                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE); }

                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            View albumHeadingView =
                    trackInfoView.findViewById(R.id.album_heading);
            View albumLineView =
                    trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView =
                    (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE); }

                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE); }

                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE); }

                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE); }

                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            View yearHeadingView =
                    trackInfoView.findViewById(R.id.year_heading);
            View yearLineView =
                    trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView =
                    (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE); }

                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE); }

                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE); }

                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE); }

                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeadingView =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView =
                    trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView =
                    (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE); }

                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE); }

                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE); }

                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE); }

                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            View descriptionHeadingView =
                    trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView =
                    trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView =
                    (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE); }

                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE); }

                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after layout, when the description's height
                    // is known; ScrollView clamps a scrollTo made before that.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE); }

                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE); }

                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
            break;

        // The fetch starts here, not in onContextItemSelected, so it also runs when the managed
        // progress dialog is shown again after recreation with a restored pendingItem.
        case PROGRESS_DIALOG_ID:
            if (pendingItem != null) {
                final AudioItem item = pendingItem;

                // A live stream skips the fetch when its url equals lastBadStatusUrl and shows only the
                // item's own title and description.
                if (item.type.isLiveStream()) {
                    // Live streams get their info from the stream's status page
                    if (isNewStatusUrl(item.url)) {
                        pendingItem = item;

                        MetadataFetchTask.Listener metadataListener = new Audio507720TrackInfoListener(this, item);

                        MetadataFetchTask task = new MetadataFetchTask(metadataListener);
                        infoTask = task;
                        task.execute(new String[]{ item.url });
                    } else {
                        showTrackInfo(item, StreamStats.empty());
                    }
                } else {
                    pendingItem = item;

                    TrackInfoHandler infoListener = new Audio507720TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(infoListener);
                        infoTask = task;
                        try {
                            String fileName = item.url;
                            // Example: folder music and url a.mp3 give music/a.mp3; a null or
                            // empty folder gives a.mp3.
                            String folder = playlist.folder;
                            String assetPath = folder != null && !"".equals(folder)
                                    ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetPath) });
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Audio507720TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets are read over HTTP from
                        // their url.
                        HttpInfoLoader task = new HttpInfoLoader(infoListener);
                        infoTask = task;
                        task.execute(new String[]{ item.url });
                    }
                }
            } else {
                // With no pending item, an error runnable is posted instead.
                if (handler != null) {
                    handler.post(new Audio507720ErrorRunnable(this));
                }
            }

            break;

        default:
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsThenSet. If the setting is now
        // granted, the stored request resumes into the storage permission step; if not, it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequest != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(permissionRequest, pendingTrackIndex);
                }
            } else {
                permissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // Checks if the device has a telephony interface
    // and therefore probably not a tablet.
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // absent.
        TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony for ringtones, showing a toast at the first failure. Passing all, it sends the
     * item, the playlist folder and the RingtoneManager type to SetRingtoneService, whose replies
     * arrive as broadcasts for SetRingtoneReceiver.
     */
    private void setRingtoneOrSound(int trackIndex, int type) {
        // Check to make sure we have external storage available...
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem target =
                        playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (target != null) {
                    // A live stream can't be used as a sound.
                    if (target.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // The device has no telephony capability,
                        // so it can't use a ringtone.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lorvedex.musikdjremix.SetRingtoneService.AUDIO_ITEM", target);
                    intent.putExtra("com.lorvedex.musikdjremix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lorvedex.musikdjremix.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            // No external storage available, so the operation can't complete.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than the three RingtoneManager constants
     * that setRingtoneOrSound passes.
     */
    private String getSoundTypeLabel(int type) {
        String label = "";

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            label = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            label = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            label = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }

    /**
     * Builds the title, then a parenthesised comma list of whichever of artist, album and year are
     * non-empty, then the shareable URL after a space; without a title the URL alone is used.
     * Example: title Song, artist Band, album Live gives Song (Band, Live). The single return
     * formats the text into listening_to, so a null item yields that string with empty text.
     */
    private String describeNowPlaying(AudioItem item) {
        // Use the title with any artist, album and year, or else the URL.
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    shareText = title + " (";
                    if (hasArtist) {
                        shareText += artist;
                        if (hasAlbum) {
                            shareText += ", " + album;
                        }

                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        shareText += album;
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasYear) {
                        shareText += year;
                    }

                    shareText += ")";
                } else {
                    shareText = title;
                }

                if (item.hasShareableUrl()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    shareText = item.url;
                }
            }
        }

        return getString(R.string.listening_to, shareText);
    }

    /********************************************************************************************
     * Implementation of interface View.OnClickListener
     *******************************************************************************************/

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        // Play hands this playlist to the service and plays its current track, or index 0 with no
        // playlist.
        if (id == R.id.play) {
            // Start playing the currently selected track.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.lorvedex.musikdjremix.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentTrackIndex() : 0);
                intent.putExtra("com.lorvedex.musikdjremix.extra.PLAYER_TYPE", 0);
                startService(intent);

                eventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // With the service on this playlist the service moves tracks itself; otherwise only
            // the list selection moves, without starting playback.
            if (isServicePlayingPlaylist()) {
                // Let the service move back one track.
                startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                // Change tracks without playing the underlying media
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
                // Let the service move forward one track.
                startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
            } else if (playlist != null) {
                // Change tracks without playing the underlying media
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF, each step with a toast.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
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
            default:
                break;
            }
        }
    }

    /**********************************************************************************************
     * Private helper methods
     *********************************************************************************************/

    /**
     * Show the progress in the action bar in place of the Refresh button,
     * or remember to do so once the menu is ready.
     */
    void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Hide the progress in the action bar and show the Refresh button in
     * its place.
     */
    private void hideRefreshAction() {
        // refreshPending is cleared even without a menu item, so a later menu creation does not
        // show progress.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Sync the seek bar, time displays, title and play/pause buttons with
     * the state of the AudioService.
     */
    private void updatePlaybackControls() {
        // The seek bar is looked up afresh each call because onStop clears it; without it nothing
        // else here runs.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);

                // isActive decides whether duration and position are read; when not active, the
                // bar stays enabled but sits at 0.
                if (audioService.isActive()) {
                    seekBar.setMax(audioService.getDuration());
                    // An existing title is kept unless there is no title view yet, no text, or
                    // only the no_track text.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call; only user drags seek, so setProgress from
                // the updater does not seek back.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(value);
                            }
                            setCurrentTimeText(TimeFormatter.format(value));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                setPlayPauseVisible(audioService.isPlaying());
            } else {
                // The service isn't playing our playlist, so reset the controls
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                // The adapter is refreshed so rows redraw with the reset state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ask the playlist manager to load the saved playlist file.
     *
     * @param   maxAgeMillis    the maximum age of the saved playlist
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        // The manager replies with PLAYLIST_LOADED, handled by adopting the playlist, or
        // PLAYLIST_NOT_LOADED, which starts expandPlaylist.
        Intent intent = new Intent(
                "com.lorvedex.musikdjremix.Audio507720.PlaylistManager.action.LOAD", null,
                this, Audio507720_PlaylistManager.class);

        intent.putExtra(
                "com.lorvedex.musikdjremix.PlaylistManager.extra.FILENAME",
                "Audio507720_playlist.json");

        intent.putExtra(
                "com.lorvedex.musikdjremix.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(intent);
    }

    /**
     * The playlist goes to the manager through the static setCurrentPlaylist slot before the SAVE
     * intent is sent; the file name matches the one loadPlaylistFile and expandPlaylist use.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent(
                "com.lorvedex.musikdjremix.Audio507720.PlaylistManager.action.SAVE", null,
                this, Audio507720_PlaylistManager.class);

        intent.putExtra(
                "com.lorvedex.musikdjremix.PlaylistManager.extra.FILENAME",
                "Audio507720_playlist.json");

        Audio507720_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * When both buttons exist, exactly one is visible: pause only when playing and the service
     * holds this playlist. Example: the service plays another playlist, so play shows.
     */
    private void setPlayPauseVisible(boolean isPlaying) {
        boolean showPause = isPlaying && isServicePlayingPlaylist();

        if (playButton == null) {
            playButton =
                    (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton =
                    (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it normalColor; SEQUENTIAL and any other value
     * set the shuffle drawable, dimmed.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode playMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (playMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(
                        getResources().
                                getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(dimColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffleIndicator.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleIndicator.setImageDrawable(
                        getResources().
                                getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(dimColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain repeat drawable; OFF and
     * other values show the plain drawable dimmed.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(
                        getResources().
                                getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(dimColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatIndicator.setImageDrawable(
                        getResources().
                                getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(
                        getResources().
                                getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(normalColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatIndicator.setImageDrawable(
                        getResources().
                                getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(dimColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Use an Android Toast to show the user a runtime message.
     *
     * @param   msg String containing the message text to display. If the text
     *              length is 0 or the string is null, does not show a Toast
     *              and does not alter the existing Toast, if any.
     */
    private void showStatusToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = android.widget.Toast.makeText(this, "",
                        android.widget.Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Set the status bar text that shows the total track time.
     *
     * @param time  the total time in "M:SS" format or similar
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Set the status bar text that shows the current playback time.
     *
     * @param time  the current time in "M:SS" format or similar
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Set the status text that shows the current track title.
     *
     * @param title  the text to show
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stop the blinking of the current time display and leave it visible.
     */
    void stopTimeBlink() {
        // Does nothing until setCurrentTimeText has looked up currentTimeView; the view is left
        // visible, so a stop during a hidden tick does not leave it blank.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Raw AsyncTask that reconciles the cache entries of the playlist's tracks with files on disk
     * and, when the service exists, with its playback. doInBackground reads activity fields from a
     * worker thread and returns whether anything changed; onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio507720 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean refresh = false;

            // Without a playlist or a bound cache service there is nothing to check, and false is
            // returned.
            if (activity.playlist == null ||
                    activity.audioCacheService == null) {
                return new Boolean(refresh);
            }

            boolean cacheAvailable = CacheSettings.isAllowed();

            boolean downloadAllowed = CacheSettings.isDownloadAllowed();

            // Sync the cache states with the playlist and, if the service
            // exists, with its playback state.
            if (activity.audioService != null) {
                // playing here means the service holds a matching playlist; otherwise
                // AudioItem.empty() is compared instead of the service's item.
                boolean playing = activity.playlist.matches(
                        activity.audioService.getPlaylist());

                AudioItem serviceItem =
                        playing
                                ? activity.audioService.getCurrentItem()
                                : AudioItem.empty();

                int itemCount = activity.playlist.size();
                // isCancelled is checked before each track, so the cancel from onStop ends the
                // loop early.
                for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                    AudioItem playlistItem = activity.playlist.getItem(i);
                    if (playlistItem != null) {
                        String uri = playlistItem.url;
                        boolean isSelected = playlistItem.isSameAs(serviceItem);

                        if (activity.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem =
                                    activity.audioCacheService.getCacheItem(uri);

                            // An available entry whose file is gone, or whose cache is not
                            // allowed, is unflagged. Example: a file name is set but the file was
                            // deleted, so exists is false, setFlagged false runs and the list
                            // refreshes.
                            if (cacheItem.available) {
                                boolean exists = false;
                                if (cacheAvailable &&
                                        activity.audioCacheService != null) {
                                    String fileName = cacheItem.fileName;
                                    exists = fileName != null &&
                                            fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(fileName)).exists();
                                }

                                if (!exists) {
                                    activity.audioCacheService.setFlagged(uri, false);
                                    refresh = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                boolean exists = false;
                                if (cacheAvailable && activity.audioCacheService != null) {
                                    String fileName = cacheItem.fileName;
                                    exists = fileName != null &&
                                            fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(fileName)).exists();
                                }

                                if (exists) {
                                    activity.audioCacheService.setFlagged(uri, true);
                                } else { // File has been deleted
                                    activity.audioCacheService.setItemStatus(
                                            uri,
                                            CacheItem.Status.NONE);
                                }
                                refresh = true;
                            }

                            CacheItem.Status cacheState = cacheItem.status;

                            // Queued downloads start only when downloads are allowed and the track
                            // is downloadable and not live.
                            if (downloadAllowed &&
                                    cacheState == CacheItem.Status.QUEUED) {
                                if (playlistItem.isDownloadable() &&
                                        !playlistItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(playlistItem.url);
                                }
                            } else if (cacheState == CacheItem.Status.PLAYING ||
                                    cacheState == CacheItem.Status.STREAMING) {
                                if (!playing || !isSelected) {
                                    activity.audioCacheService.setItemStatus(
                                            uri, CacheItem.Status.STOPPED);
                                    refresh = true;
                                }
                            }
                        }

                        // The service's current track is then marked STREAMING, PLAYING or PAUSED
                        // from the live state; a stopped service leaves its mark as is.
                        if (playing && isSelected) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(
                                            uri, CacheItem.Status.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(
                                            uri, CacheItem.Status.PLAYING);
                                }
                                refresh = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(
                                        uri, CacheItem.Status.PAUSED);
                                refresh = true;
                            }
                        }
                    }
                }
            } else {
                // Without the service only the file checks run; playback marks are left untouched.
                int itemCount = activity.playlist.size();
                for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                    AudioItem playlistItem = activity.playlist.getItem(i);
                    if (playlistItem != null) {
                        String fromUri = playlistItem.url;
                        if (activity.audioCacheService.isCached(fromUri)) {
                            CacheItem item =
                                    activity.audioCacheService.getCacheItem(fromUri);
                            if (item.available) {
                                // Mark the item unavailable if its file is missing.
                                boolean exists = false;
                                if (cacheAvailable &&
                                        activity.audioCacheService != null) {
                                    String fileName = item.fileName;
                                    exists = fileName != null &&
                                            fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(fileName)).exists();
                                }

                                if (!exists) {
                                    activity.audioCacheService.setFlagged(fromUri, false);
                                    refresh = true;
                                }
                            } else if (item.status ==
                                    CacheItem.Status.DOWNLOADED) {
                                // If the file was deleted, set the state to not downloaded.
                                boolean exists = false;
                                if (cacheAvailable &&
                                        activity.audioCacheService != null) {
                                    String fileName = item.fileName;
                                    exists = fileName != null &&
                                            fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(fileName)).exists();
                                }

                                if (exists) {
                                    activity.audioCacheService.setFlagged(fromUri, true);
                                } else {
                                    // File has been deleted
                                    activity.audioCacheService.setItemStatus(
                                            fromUri, CacheItem.Status.NONE);
                                }
                                refresh = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(refresh);
        }

        /**
         * Runs on the main thread; the list is redrawn only when a change was made and the task
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean refresh = (Boolean) result;

            // Refresh the list when any cache state changed
            if (!isCancelled() && refresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() { }
    }

    /**
     * Handles state change broadcasts from the background AudioService
     * and updates the playback controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the service holds a playlist matching this one, so
         * broadcasts about another playlist leave these controls alone.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("com.lorvedex.musikdjremix.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra(
                        "com.lorvedex.musikdjremix.extra.STATE");

                intent.getIntExtra(
                        "com.lorvedex.musikdjremix.extra.PLAYER_TYPE", 0);

                // The state arrives as an enum name string and is turned back with valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                // Stopped resets progress and blanks the title, except that the no_track text is
                // left in place.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    setPlayPauseVisible(false);
                    stopTimeBlink();

                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    updatePlaybackControls();
                    setPlayPauseVisible(true);
                    stopTimeBlink();
                    break;

                case Paused:
                    // Show the play button and blink the time display.
                    setPlayPauseVisible(false);

                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;

                // Preparing shows the pause button, resets the time and takes the title from the
                // service.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    setPlayPauseVisible(true);
                    stopTimeBlink();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                default:
                    break;
                }

                // Every state change redraws the list so rows reflect it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorvedex.musikdjremix.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are skipped while seekBar is null, as after onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.lorvedex.musikdjremix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.lorvedex.musikdjremix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.lorvedex.musikdjremix.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; with the service stopped and a real title shown, the
                // title is blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.lorvedex.musikdjremix.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update when the track changes.
            } else if ("com.lorvedex.musikdjremix.broadcast.ERROR".equals(action)) {
                // Show any error message in the title.
                String error = intent.getStringExtra(
                        "com.lorvedex.musikdjremix.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService actions and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // No feedback is shown for the ringtone service results.
            if ("com.lorvedex.musikdjremix.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lorvedex.musikdjremix.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results: loaded and expanded playlists replace the
     * activity's playlist, a failed load starts expansion, and an expansion error hides the
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Both callers assign the new playlist to the activity field first, so activity.playlist
         * and the playlist argument are the same object here. A service holding an unrelated
         * playlist is left alone, and a service with no playlist simply receives the new one.
         */
        private void syncServicePlaylist(Audio507720 activity, Playlist playlist) {
            // Nothing is done without a service or a playlist.
            if (activity.audioService == null || playlist == null) {
                return;
            }

            // If the service holds a different playlist, carry its current
            // track and playback state over into the new playlist.
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                if (!servicePlaylist.isEquivalentTo(activity.playlist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }

                    // The current index is recovered when the service's own index is -1 or points
                    // at an item other than the one it plays: first by item, then by URL. Example:
                    // the service plays an item found at index 3 of the new playlist, so index 3
                    // becomes current; an invalid index leaves the current index unchanged.
                    int index = servicePlaylist.getCurrentTrackIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(
                                    servicePlaylist.getItem(index),
                                    activity.audioService.getCurrentItem())) {
                        AudioItem selectedItem =
                                activity.audioService.getCurrentItem();
                        if (selectedItem != null) {
                            index = playlist.indexOf(selectedItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(selectedItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied from the service whenever it holds a playlist.
                playlist.playbackState = activity.audioService.getState();
            }

            activity.audioService.setPlaylist(playlist);
            activity.audioService.retryCount = 0;
        }

        /**
         * Process broadcasts from the audio playlist manager, and update
         * the application UI state.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lorvedex.musikdjremix.Audio507720.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist; a service without a playlist counts as equivalent.
                boolean inEquivalentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                // Modes are read before the swap and applied to the new playlist, so the saved
                // preferences win over whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Complete the initialization that was waiting for the playlist
                Playlist newPlaylist = Audio507720_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Keep the audio service in sync
                    syncServicePlaylist(Audio507720.this, playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded playlist is saved straight back to the file.
                    savePlaylistToFile();

                    if (inEquivalentPlaylist) {
                        // Make this playlist the one in the audio service.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Update play/pause state
                    updatePlaybackControls();

                    // If the service is paused on our playlist, blink the time display.
                    if (audioService != null && isServicePlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.lorvedex.musikdjremix.Audio507720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved playlist couldn't be loaded, so expand the playlist.
                expandPlaylist();
            } else if ("com.lorvedex.musikdjremix.Audio507720.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean inEquivalentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio507720_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Keep the audio service in sync
                    syncServicePlaylist(Audio507720.this, playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (inEquivalentPlaylist) {
                        // Make this playlist the one in the audio service.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Progress is hidden even when the manager had no playlist to hand over.
                hideRefreshAction();
            } else if ("com.lorvedex.musikdjremix.Audio507720.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lorvedex.musikdjremix.Audio507720.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Get the status code from the intent so we know what
                // action to take.
                String statusStr = intent.getStringExtra(
                        "com.lorvedex.musikdjremix.PlaylistManager.extra.STATUS");

                // A missing status is ignored; only ERROR_EXPANDING changes the screen, by hiding
                // the progress that expandPlaylist started.
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;

                    case ERROR_SAVING:
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }
}
