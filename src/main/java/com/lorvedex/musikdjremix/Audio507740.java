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
 * Activity to control audio playback
 */
public class Audio507740 extends AndromoActivity implements View.OnClickListener,
                                                            PlaylistAdapter.ItemClickListener,
                                                            PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    // checks whether the parent activity is reachable
    private static AndromoActivity.ReachabilityHelper parentCheck = new AndromoActivity.ReachabilityHelper();

    // local broadcast manager
    private LocalBroadcastManager broadcastManager;

    // playlist manager receiver
    private PlaylistManagerReceiver playlistReceiver;

    // set ringtone service receiver
    private SetRingtoneReceiver ringtoneReceiver;

    // flag to indicate whether or not playlist is expandable
    private boolean playlistExpandable;

    // flag to indicate auto-play is pending
    private boolean autoPlayPending;

    // flag set in onRetainCustomNonConfigurationInstance() that indicates the activity
    // is about to be destroyed for configuration change
    private boolean configChanging;

    // playlist and list item views
    protected RecyclerView recyclerView;

    /**
     * Shared by refreshPlaylistView, which scrolls to the stored listIndex, and
     * savePlaylistPosition, which records the first fully visible row under the same key.
     */
    protected LinearLayoutManager layoutManager;

    // playlist to receive and store items
    private Playlist playlist;

    // the app label's string resource, -1 until onCreate reads it
    int appLabelResId = -1;

    // variables to identify selected item for ringtone
    private int pendingRequestCode = -1;
    /**
     * Both stay -1 while no sound-setting request waits. setItemAsSound and
     * requestWriteSettingsThenSet fill them, and they outlive the permission dialog or the system
     * settings screen so onRequestPermissionsResult or onActivityResult can finish the job; every
     * cancel path and every result handler puts them back to -1. They are not written to the
     * bundle, so a recreated activity loses the pending choice.
     */
    private int pendingItemIndex = -1;

    // playback mode preference
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True while the track info dialog is up: set by loadTrackInfo, cleared by the dialog's OK
     * button or cancel. It is saved across recreation, lets onPrepareDialog fill the dialog, and
     * in onCreate switches the playlist reload from a one-day maximum age to zero.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the track info dialog, inflated anew in each onCreateDialog;
     * onSaveInstanceState reads its scroll view to keep the reading position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description text, reset to 0 for fresh info and applied by a
     * posted scrollTo in onPrepareDialog once the layout exists.
     */
    int trackInfoScrollY;
    /**
     * Item whose info the progress dialog is fetching; onPrepareDialog reads it, loadTrackInfo and
     * the failure paths clear it, and onSaveInstanceState parcels it so onCreate treats a
     * recreated activity as restoring track info.
     */
    AudioItem pendingItem;
    /**
     * Fetch task started by onPrepareDialog (metadata, asset or HTTP loader), kept so onDestroy
     * and a cancelled progress dialog can call cancel(true) on it.
     */
    InfoFetchTask pendingLoad;
    /**
     * URL compared by isNewStatusUrl(); a live item with this URL skips the metadata fetch.
     */
    volatile String lastBadStatusUrl;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; saved in the
     * bundle and compared with the no_track string to decide whether the title may be overwritten
     * or blanked.
     */
    private String statusText;

    /**
     * Created once by showToast and afterwards only given new text, so quick successive mode
     * changes replace the visible message instead of queueing toasts.
     */
    private Toast toast = null;

    /**
     * Overwritten by applyColorScheme with a given colour or the toolbar theme's primary text
     * colour, keeping this initial value only when neither is available. Tints the play, pause,
     * navigation and time controls and any mode icon whose mode is on.
     */
    private int accentColor = -536870913;
    /**
     * Dimmed variant of accentColor, used for the shuffle and repeat icons while their mode is
     * off.
     */
    private int secondaryColor = -536870913;
    /**
     * Toolbar swatch last applied to the player controls background by onToolbarSwatchReady.
     */
    private int swatchColor;

    /**
     * Set by playerConnection once connected; playTrackAt binds with its play intent only while
     * this is false and otherwise refreshes the UI right away.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bindService call whose connection may not have arrived yet; onStart skips binding
     * while it is set, and onStop unbinds when either flag is set and then clears both.
     */
    private boolean serviceBindRequested = false;

    /**
     * Player service instance taken from the binder in onServiceConnected; null before the first
     * connection and after onDestroy, which is why nearly every caller checks it first.
     */
    private AudioService audioService;
    /**
     * Cache service from cacheConnection; while it is null the download and delete actions fall
     * back to starting AudioCacheService with intents, cancel download does nothing, and restart
     * skips the cache size reset.
     */
    private AudioCacheService cacheService;
    /**
     * True from cacheConnection's onServiceConnected until onStop unbinds or the connection
     * reports a disconnect; onStart binds again only when it is false.
     */
    private boolean cacheBound;

    /**
     * Receiver for player broadcasts, registered with the local broadcast manager in onStart and
     * unregistered and nulled in onStop, so each visible period has exactly one registration.
     */
    private AudioServiceReceiver stateReceiver;

    /**
     * Running cache reconciliation, started from cacheConnection and cancelled in onStop, which
     * ends its loops between playlist items.
     */
    private CacheSyncTask cacheTask;
    private CacheLoader cacheLoader;

    // player UI views
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * onStop and playTrackAt null this field; updatePlaybackUi treats a null titleView as a reason
     * to take the title from the service again, and setTrackTitle looks it up anew.
     */
    private TextView titleView;

    /**
     * Kept only while refreshNeeded; startRefreshAnimation and stopRefreshAnimation expand or
     * collapse its action view.
     */
    private MenuItem refreshMenuItem; // "Refresh" options menu item button
    /**
     * Set when an animation start is requested before the menu exists, so onCreateOptionsMenu can
     * start it later; saved in the bundle for recreation.
     */
    private boolean refreshPending;
    /**
     * Whether the Refresh item stays in the options menu; it is true only for an expandable
     * playlist or when restored as true.
     */
    private boolean refreshNeeded;

    // flags to determine if menu items & dialogs should be included
    private boolean showRingtoneItem = true;
    /**
     * These show flags gate both the context menu entries and the matching handlers in
     * onContextItemSelected; they are private and keep their initial values within this class.
     */
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;

    /**
     * When true, onCreateOptionsMenu pins Share to the toolbar with its icon; when false it
     * removes the item.
     */
    private boolean showShareAction = true;
    // play/pause icon views to show/hide
    private ImageButton playButton;
    /**
     * updatePlayPauseButtons keeps one of the two buttons visible and hides the other.
     */
    private ImageButton pauseButton;

    /**
     * Visibility the next blink tick applies to the current time label; it starts false, so the
     * very first tick hides the label.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Created while the activity is constructed, so runnables posted to it run on the thread that
     * built the activity; loadTrackInfo and onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();

    // dialog identifiers
    final static int DIALOG_TRACK_INFO = 2;
    /**
     * Ids of the managed dialogs; showDialog builds each once through onCreateDialog and prepares
     * it through onPrepareDialog on every show.
     */
    final static int DIALOG_GETTING_INFO = 3;

    // variables to hold strings for track dialog
    String trackInfoTitle;
    /**
     * Texts for the track info dialog, saved in the bundle so the dialog can be refilled after
     * recreation; a null or empty field hides its heading, rule and text.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track to start when the screen was opened with the AutoPlayTrack extra, -1 meaning none.
     * refreshPlaylistView or the player connection consumes it once and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;

    // store the display rotation
    private int displayRotation = -1;

    /**
     * The order in onServiceConnected matters: the sync task reads cacheService from its worker
     * thread, so it is created only after the field is set and both cache calls have returned.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service in serviceRef and the result is cast without a check,
            // so this connection must only be bound to AudioCacheService.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Both cache calls run before the sync task exists, so the task works on the cache
            // state they leave behind.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeCache("Audio507740_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reaches the playlist, both services and the list view through this
            // reference, reading them from its worker thread.
            cacheTask.activity = Audio507740.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheService keeps its last value here; only cacheBound tells onStart to bind again.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // parentCheck is static, so its reachability result logic is shared by every instance of
        // this activity.
        return parentCheck.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio507740_activity_title);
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
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio507740_activity_title);

        // inflate the player controls
        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls come from a ViewStub; a layout without the stub simply has no player
        // controls, and every later lookup of a control tolerates null.
        if (playerStub != null) {
            // specify layout and set ID to affect inflated view, not stub view
            playerStub.setLayoutResource(R.layout.music_controls);
            playerStub.setInflatedId(View.NO_ID);

            // inflate the player controls
            View playerControls = playerStub.inflate();
            if (playerControls == null) {
                playerStub.setVisibility(View.GONE);
            }
        }

        // set click handler for the play & pause icons
        if (playButton == null) {
            // Only play and pause are kept in fields because updatePlayPauseButtons swaps their
            // visibility; the other controls just need this activity as click listener, and
            // onClick tells them apart by view id.
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // set the RecyclerView and its adapter
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // since changes in content do not change the layout size of the RecyclerView
        // calling this improves performance
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager to position the elements of the dataset
        // similar to ListView
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // get the initial station index for this activity
        if (appLabelResId == -1) {
            // The label id is read once and later supplies the app name for share text when no
            // track text is available.
            appLabelResId = AppInfo.getAppLabelResId(this);
        }

        // flag to indicate whether track info is being restored
        boolean restoringTrackInfo;

        // A bundle means recreation; every key read here is written under the same name by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            // restore saved settings from bundle
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Restores the URL that isNewStatusUrl compares against, so a recreated screen keeps
            // skipping the metadata fetch for that stream.
            lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");

            // If we were getting track info when the activity was destroyed,
            // get the item here.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                // An interrupted info fetch counts as restoring track info, so the playlist reload
                // below passes a maximum age of zero instead of one day.
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when onSaveInstanceState skipped the scroll key because the dialog was
            // not showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // restore status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Pushes the saved title back into the view at once, before any service connection
                // exists.
                setTrackTitle(statusText);
            }

            // restore "Refresh" options menu item button & rotation state
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            // restore flag to indicate playlist is loadable or expandable
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // get the initial auto-play track index for this activity
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing, meaning no track should start automatically.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1 /* defValue */);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so this instance only sets the refresh flags and animation instead of starting
        // another request.
        if (! Audio507740_PlaylistManager.isLoadingOrExpanding(this)) {
            // check if playlist items were specified in XML file
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio507740_track_types,
                    R.array.Audio507740_track_files);

            // An expandable list comes from the manager's JSON file via loadPlaylistFile and
            // arrives through PlaylistManagerReceiver; a plain one is built right here from the
            // resource arrays. Example: a first start passes DateUtils.DAY_IN_MILLIS as maximum
            // age, while recreation with the info dialog open passes 0.
            if (playlistExpandable) {
                // set boolean to show "Refresh" options menu item button
                refreshNeeded = true;

                // if not restoring track info, reload the playlist once per day
                loadPlaylistFile(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);

            } else {
                // create builder for playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                // store the playlist ID
                builder.playlistId = "Audio507740/playlist_948264_245788_507740";

                // load the items from tracks in the XML file
                builder = builder.addTracks(
                        this,
                        R.array.Audio507740_track_files,
                        R.array.Audio507740_track_titles,
                        R.array.Audio507740_track_descriptions,
                        R.array.Audio507740_track_types);

                // set the load mode
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                // set playlist shuffle and repeat modes
                builder.shuffleMode = getShuffleMode();
                // Both modes come from the shared preferences through getShuffleMode and
                // getRepeatMode, so the user's last choice applies to the freshly built list.
                builder.repeatMode = getRepeatMode();

                // set class name for intents to load and save
                builder.activityClassName = getClass().getName();

                // create initial playlist via the builder
                playlist = builder.build();

                // put items from playlist into the recyclerview
                refreshPlaylistView();
            }

        } else {
            // if there is NO saved state, determine if activity should be refreshable
            // by checking if playlist items were specified in XML file
            if (savedInstanceState == null) {
                // Chained assignment gives both flags the resource check result; with saved state
                // they keep the restored values instead.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio507740_track_types,
                        R.array.Audio507740_track_files);
            }

            // The menu does not exist yet, so this only sets refreshPending and
            // onCreateOptionsMenu starts the animation later.
            if (Audio507740_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // setup ad banner
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // apply color scheme
        applyColorScheme(-1);
    }

    /**
     * colorValue -1 asks for the toolbar theme's primary text colour; any other value is used
     * directly. secondaryColor starts as a copy of the accent and is then dimmed against the same
     * theme, and each control is tinted only if the layout contains it. Example: -1 with an
     * unresolved theme attribute (id 0) leaves accentColor at its previous value and
     * secondaryColor equal to it, undimmed.
     */
    private void applyColorScheme(final int colorValue) {
        if (colorValue == -1) {
            // use the toolbar theme color
            int primaryId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (primaryId != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapContext(this, primaryId));
            }
        } else {
            accentColor = colorValue;
        }

        // store the secondary color for updating text and icons during playback
        secondaryColor = accentColor;

        // blend secondary color with background
        int primaryId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (primaryId != 0) {
            secondaryColor = ThemeUtils.getDimmedColor(ThemeUtils.wrapContext(this, primaryId), accentColor);
        }

        // update the text and icons to the preferred color
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN replaces the icon's colour while keeping its shape.
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            // Mode indicators start in the dimmed colour; updateShuffleIcon and updateRepeatIcon
            // switch them to the accent when their mode is on.
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    /**
     * swatch -1 means no swatch: the controls' background stays as it is, but the colour scheme is
     * still reapplied with colorValue, which may itself be -1 to fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatch, final int colorValue) {
        // apply to app UI
        if (swatch != -1) {
            swatchColor = swatch;

            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        applyColorScheme(colorValue);
    }

    /**
     * Returns the name of the event to log.
     *
     * @return the name of the event to log
     */
    private static String getEventName() {
        // Example: "Audio" lowercased gives "audio", so the method returns "audio_event" on every
        // call.
        String eventName = "Audio";
        return eventName.toLowerCase() + "_event";
    }

    /**
     * Binds both services and registers the three local receivers each time the screen becomes
     * visible; onStop undoes each step. Binding is asynchronous, so updatePlaybackUi at the end
     * may see no service yet and show the idle state until onServiceConnected calls it again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // get the playback mode preference
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBindRequested) {
                // Set before bindService, so a second onStart before the connection arrives does
                // not bind again.
                serviceBindRequested = true;

                Intent intent = new Intent("com.lorvedex.musikdjremix.audio.action.START",
                        null,
                        Audio507740.this,
                        AudioService.class);
                intent.putExtra("com.lorvedex.musikdjremix.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service has no pending flag, so only cacheBound guards against binding it
        // twice.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null, which onStop restores after
        // unregistering.
        if (stateReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorvedex.musikdjremix.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lorvedex.musikdjremix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lorvedex.musikdjremix.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lorvedex.musikdjremix.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lorvedex.musikdjremix.broadcast.ERROR");
            // The filter lists CATEGORY_DEFAULT so broadcasts carrying that category still match;
            // broadcasts without a category match regardless.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null) {
                broadcastManager.registerReceiver(stateReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Listens for the result broadcasts of the SetRingtoneService that
            // startSetRingtoneService starts.
            IntentFilter intentFilter = new IntentFilter("com.lorvedex.musikdjremix.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lorvedex.musikdjremix.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Manager broadcasts report load, save, expansion and errors; PlaylistManagerReceiver
        // swaps in the new list when one arrives.
        if (playlistReceiver == null) {
            // setup intent receiver to receive playlist loaded & expansion broadcasts
            IntentFilter intentFilter = new IntentFilter("com.lorvedex.musikdjremix.Audio507740.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lorvedex.musikdjremix.Audio507740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lorvedex.musikdjremix.Audio507740.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lorvedex.musikdjremix.Audio507740.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lorvedex.musikdjremix.Audio507740.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Only expandable playlists react here: an EXPANDED manager status starts expandPlaylist and
     * returns, a SAVED status reloads the file with a one-day maximum age, and any other status
     * leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // The ad refresh happens only on this expandable path.
            AdHelper.refreshAd();

            // get the current playlist manager status
            PlaylistStatus status = Audio507740_PlaylistManager.getStatus(this);

            // if we've returned to this activity after an expanded playlist
            // file has been saved, load the expanded playlist from the file
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                // updated once per day
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Saving the scroll row here lets refreshPlaylistView restore it on any later return.
     * configChanging is reset on each pause and set again by
     * onRetainCustomNonConfigurationInstance before a configuration-change destroy.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // setup ad banner
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // save the playlist only if the playlist manager is not already saving
        // or expanding
        if (playlistExpandable && !Audio507740_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is saving or expanding, so no second save request overlaps
            // its work in progress.
            savePlaylist();
        }

        // cancel the cache sync task
        if (cacheTask != null) {
            // cancel(true) sets the cancelled flag that the task's loops check between items, and
            // onCancelled then runs instead of onPostExecute.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // unbind the player service, also while its bind still waits for the connection
        if (serviceBound || serviceBindRequested) {
            // Unbinding is valid even if the connection never arrived, because bindService already
            // registered playerConnection.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (stateReceiver != null) {
            broadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these references makes the lazy lookups run again after a restart; a null
        // titleView also makes updatePlaybackUi take the title from the service.
        titleView = null;
        seekBar = null;

        // The service connection starts the blink again after a restart.
        stopTimeBlink();

        // Also clears refreshPending, so an unfinished expansion does not restart the animation in
        // the next onCreateOptionsMenu.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // onSaveInstanceState has already parcelled pendingItem by now, so clearing it here does
        // not lose an interrupted fetch across recreation.
        if (pendingLoad != null) {
            pendingLoad.cancel(true);
            pendingLoad = null;
        }

        pendingItem = null;

        // dereference service
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change destroy; onPause clears the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads. pendingItem is stored only while a fetch runs, and the
     * scroll offset only while the info dialog shows with its view inflated, so otherwise onCreate
     * falls back to null and 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // If we were getting track info when the activity was destroyed,
        // save the pending item.
        if (pendingItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedState.putString("LastBad7Html", lastBadStatusUrl);

        // indicate if track info screen is showing
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Reads the live offset so the restored dialog reopens at the same place in
                    // the text.
                    trackInfoScrollY = scrollView.getScrollY();
                    savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // store the track info
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        // set boolean to show "Refresh" options menu item button, and indicate whether
        // refresh mode is currently pending
        savedState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedState.putBoolean("NeedRefreshAction", refreshNeeded);

        // store flag to indicate playlist is loadable or expandable
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // store the status text
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Expand the playlist in the playlist manager service
     */
    private void expandPlaylist() {
        // Asks the manager to rebuild the list from the resource arrays. A playlist built without
        // tracks, carrying the fixed id, AUTOMATIC load mode, the stored modes and this class
        // name, is stored with setCurrentPlaylist before startService, and the intent carries only
        // resource ids and the JSON filename. The result reaches PlaylistManagerReceiver as
        // PLAYLIST_EXPANDED or ERROR, which stops the animation started here.
        Intent serviceIntent = new Intent("com.lorvedex.musikdjremix.Audio507740.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio507740_PlaylistManager.class);

        // set the new playlist
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        // store the playlist ID
        builder.playlistId = "Audio507740/playlist_948264_245788_507740";

        // set the load mode
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;

        // set playlist shuffle and repeat modes
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();

        // set class name for intents to load and save
        builder.activityClassName = getClass().getName();

        // Set before startService, so the manager holds the target list by the time it handles
        // EXPAND.
        Audio507740_PlaylistManager.setCurrentPlaylist(builder.build());

        // store the item filenames, titles, descriptions, and track types
        serviceIntent.putExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio507740_track_files);
        serviceIntent.putExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio507740_track_titles);
        serviceIntent.putExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio507740_track_descriptions);
        serviceIntent.putExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio507740_track_types);

        // store the filename for playlist items
        serviceIntent.putExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.FILENAME",
                "Audio507740_playlist.json");

        // Asks the manager to write the expanded list to the same JSON file that loadPlaylistFile
        // and savePlaylist name.
        serviceIntent.putExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        // rotate the "Refresh" menu item
        startRefreshAnimation();
    }

    /**
     * Refresh the playlist view
     */
    void refreshPlaylistView() {
        // Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to
        // the row saved by savePlaylistPosition. Auto-play runs only with both a playlist and a
        // connected service; without a service the request stays in the fields and
        // onServiceConnected plays it when a playlist exists.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity is passed as context and, through the adapter listener interfaces it
            // implements, receives row clicks in onTrackSelected and context menu requests in
            // onCreateItemContextMenu.
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio507740));
        } else {
            // refresh the adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore scroll position
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            // Row saved by savePlaylistPosition, defaulting to the top row when nothing was saved.
            int listIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        // See if we need to autoplay after activity creation
        if (autoPlayTrackIndex >= 0) {
            // A track starts when the service is active, or paused on a different list. Example:
            // autoPlayTrackIndex 2 while the service is paused on this same list plays nothing,
            // yet the index is still reset to -1.
            boolean same = playlist.matches(audioService.getPlaylist());
            if ((audioService.isActive())
                 || (audioService.isPaused() && ! same)) {
                // autoplay the specific track
                playTrackAt(autoPlayTrackIndex);
            }

            autoPlayTrackIndex = -1;
        } else {
            // Without an explicit track, auto-play happens only when autoPlayPending is set, and
            // then starts at index 0 under the same service conditions.
            if (!autoPlayPending) {
                return;
            }

            boolean same = playlist.matches(audioService.getPlaylist());
            if ((audioService.isActive())
                    || (audioService.isPaused() && ! same)) {
                playTrackAt(0);
            }
        }

        autoPlayPending = false;
    }

    /**
     * Handle click on a playlist item
     * @param index the zero-based item index
     */
    @Override
    public final void onTrackSelected(final int index) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Play track at the specified index
     * @param index the zero-based index into the playlist of the track to play
     */
    private void playTrackAt(final int index) {
        // set the playlist index to match the selected item
        if (playlist != null) {
            // Moves the playlist's current index, reads the item through the list adapter, and
            // hands the whole playlist plus the track index to the service as a play intent;
            // without a connected service only the index changes. The index is set before the
            // lookup, so it becomes current even when no adapter item exists, and recyclerView
            // must already exist because its adapter is read without a check.
            playlist.setCurrentIndex(index);
        }

        AudioItem currentItem;

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            currentItem = adapter.getItem(index);
        } else {
            currentItem = null;
        }

        // ensure an item was selected
        if (currentItem == null) {
            return;
        }

        // start service to play the selected item
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            // The service's retry counter is zeroed and its auto-play turned off before the play
            // intent is sent.
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            // The action string comes from the service itself, and the intent targets the
            // service's runtime class.
            String serviceAction = audioService.getPlayAction();
            Intent intent = new Intent(
                    serviceAction,
                    null,
                    this,
                    audioService.getClass());

            intent.putExtra("com.lorvedex.musikdjremix.extra.TRACK_INDEX",
                    index);

            startService(intent);
            // Clearing titleView makes the next updatePlaybackUi take the title from the newly
            // started track.
            titleView = null;

            // now that service has started with playlist, bind to it
            if (!serviceBound) {
                // The play intent doubles as the bind intent; serviceBindRequested is set so
                // onStop unbinds even if the connection has not arrived.
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // service already bound, so update the playback UI
                updatePlaybackUi();
            }
        }
    }

    /**
     * Modes live in this named preferences file, apart from the activity preferences holding the
     * list position; REPEAT_MODE and PLAYLIST_MODE are read by getRepeatMode and getShuffleMode
     * and written by the two apply methods.
     */
    private SharedPreferences getAudioPrefs() {
        // get the shared preferences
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
        // update the player to the mode
        if (audioService != null) {
            // Updates the service when connected, then the UI playlist, the icon and the stored
            // preference in that order, and shows msg only when it is non-empty; menu items pass
            // null, the repeat button passes a message.
            audioService.setRepeatMode(repeatMode);
        }

        // ...but always update the list to the mode
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // update the repeat mode icon
        updateRepeatIcon(repeatMode);

        // store the new repeat mode in shared preferences
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes the preference before returning, so any later read in this process
                // sees the new mode.
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Set the shuffle mode to the requested value
     * @param shuffleMode the shuffle mode to set
     * @param msg the message to display in the popup, if any
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        // SHUFFLE reorders the UI list and, unless hasSameOrder finds the service list already in
        // the UI order, the service list too; SEQUENTIAL only sets the mode field on both lists
        // without reordering. The service may hold the very object onServiceConnected adopted as
        // the UI list, in which case the first shuffle has already reordered it.
        Playlist servicePlaylist = null;

        // set the shuffle mode
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // update the shuffle mode of the service playlist
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // shuffle the service list unless it has the same items as the UI list
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameItem;
                if (playlist != null) {
                    sameItem = servicePlaylist.hasSameOrder(playlist);
                } else {
                    sameItem = false;
                }

                if (! sameItem) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // update the shuffle mode icon
        updateShuffleIcon(shuffleMode);

        // store the new shuffle mode in shared preferences
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Get the repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // get the saved repeat mode
        Playlist.RepeatMode result = null;

        // The stored name, or OFF when none is stored, goes through valueOf, which throws
        // IllegalArgumentException for an unknown name; so the fallbacks below are reached only
        // when getAudioPrefs returns null.
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        // if no user preference, use the initial playlist repeat mode
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                // use the current service repeat mode
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    // neither the service nor the playlist are
                    // available, use the OFF mode
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }

        return result;
    }

    /**
     * Get the shuffle mode
     * @return the shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // get the saved shuffle mode
        Playlist.ShuffleMode result = null;

        // Same lookup as getRepeatMode with the PLAYLIST_MODE key and SEQUENTIAL as default; a
        // stored value always wins over the playlist's or the service's mode.
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        // if no user preference, use the initial playlist shuffle mode
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                // use the current service shuffle mode
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    // neither the service nor the playlist are
                    // available, use the SEQUENTIAL mode
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return result;
    }

    /**
     * Stores the first fully visible row, or 0 when there is none (NO_POSITION, for example with
     * an empty list), together with the playlist's playback state and current track when a
     * playlist exists.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // save adapter position
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // store the list position and player state
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentTrackIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Fill the options menu when it is opened.
     *
     * @param menu The options menu in which items are placed.
     * @return True to display the menu. False to not show the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // inflate menu resource file
        MenuInflater menuInflater = getMenuInflater();
        // Builds the menu from the resource, then adjusts Share and Refresh. refreshMenuItem is
        // captured here because the animation needs the item to exist; a start requested earlier
        // is replayed through refreshPending.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the toolbar with its icon when showShareAction is true.
        if (showShareAction) {
            // get the share option menu item
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // ensure that share action item is not displayed
            menu.removeItem(R.id.share);
        }

        // Without refreshNeeded the Refresh item is removed and the field cleared, so later
        // animation calls only toggle refreshPending.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // if refresh is in progress, illustrate it now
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
     * Prepare the Screen's standard options menu to be displayed.
     * <p/>
     * This is called right before the menu is shown, every time it is shown. You can use this method to efficiently enable/disable items or otherwise dynamically modify the contents.
     *
     * @param menu The options menu as last shown or first initialized by onCreateOptionsMenu().
     * @return You must return true for the menu to be displayed. If you return false it will not be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // get the shuffle option menu item
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        // Runs before every showing, so the checked submenu entries always follow the stored
        // modes, including changes made with the indicator buttons.
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();

                // update the shuffle mode menu item
                int resId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;

                MenuItem itemToCheck = shuffleMenu.findItem(resId);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        // get the repeat option menu item
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                // update the repeat mode menu item
                int resId = R.id.repeat_mode_off;

                // OFF and any other value keep the repeat_mode_off id set above.
                switch (mode) {
                    case ONE_TRACK: {
                        resId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        resId = R.id.repeat_mode_all;
                        break;
                    }

                    default: {
                        break;
                    }
                }

                MenuItem itemToCheck = repeatMenu.findItem(resId);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle selection of options menu items.
     *
     * @param menuItem The menu item that was selected.
     * @return true if the item was handled, or false to use the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // process the menu item
        boolean result = false;

        // Any item that leaves result false here goes on to super.onOptionsItemSelected.
        switch (menuItem.getItemId()) {
            case R.id.share: {
                result = true;

                // Share text comes from the active service first, then the UI playlist's current
                // item, and finally the app name. Example: an active service with now-playing text
                // and a shareable current item gives the formatted listening_to string, one space,
                // then the item URL; if the text equals no_track, the URL alone is used.
                String listeningToText = "";

                // get the current item from the service player
                if ((audioService != null)
                        && audioService.isActive()) {
                    // get the item title
                    String itemTitle = audioService.getNowPlayingText();
                    if ((itemTitle != null) && (itemTitle.length() > 0)) {
                        if (!itemTitle.equals(getString(R.string.no_track))) {
                            listeningToText = getString(R.string.listening_to, itemTitle);
                        }
                    }

                    // append the item URL, if shown
                    AudioItem thisItem = audioService.getCurrentItem();
                    if (thisItem != null) {
                        if (thisItem.hasShareableUrl()) {
                            if (listeningToText.length() > 0) listeningToText += " ";
                            listeningToText += thisItem.url;
                        }
                    }

                    // get the current playlist, if any
                } else if (playlist != null) {
                    // -1 means no current track, leaving the text empty for the app-name fallback.
                    if (playlist.getCurrentTrackIndex() != -1) {
                        listeningToText = buildListeningToText(playlist.getCurrentItem());
                    }
                }

                if (listeningToText.length() == 0) {
                    listeningToText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelResId));
                }

                // ensure the intent's target is set to text format
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                // set the text content of the intent
                intent.putExtra(Intent.EXTRA_TEXT, listeningToText);

                startActivity(intent);

                break;
            }

            case R.id.goto_current_track: {
                result = true;

                // This item only reports that there is no current track; the list is not scrolled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            }

            case R.id.stop: {
                result = true;

                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case R.id.refresh: {
                result = true;

                // The scroll row is saved first so refreshPlaylistView can restore it after the
                // expanded list arrives.
                savePlaylistPosition();

                // refresh the view
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }

            case R.id.shuffle_mode_off: {
                // Shuffle items leave result false, so super.onOptionsItemSelected also receives
                // them.
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;
            }

            case R.id.shuffle_mode_on: {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;
            }

            case R.id.repeat_mode_off: {
                // Repeat items count as handled only when a playlist exists; otherwise super
                // receives them.
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }

                break;
            }
        }

        if ((! result)) {
            result = super.onOptionsItemSelected(menuItem);
        }

        return result;
    }

    /**
     * True when the service and UI playlists both exist and match, whatever the playback state;
     * controls, receivers and the seek bar act on the service only in this case.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean result = false;

        if (audioService != null) {
            if (playlist != null) {
                // ensure that the service and UI playlists match
                result = playlist.matches(audioService.getPlaylist());
            }
        }

        return result;
    }

    /**
     * @param contextMenu the context menu that is being built
     * @param position the index of the item in the list
     */
    @Override
    public final void onCreateItemContextMenu(
            final ContextMenu contextMenu,
            final int position) {

        // Each entry uses its action as group id and the row position as item id, which
        // onContextItemSelected reads back. Invalid positions add nothing, and an item without
        // data still gets the sound and share entries under a generic title.
        if (playlist == null) return;

        // check for valid item using the playlist
        if (! playlist.isValidIndex(position)) return;

        // get the selected item
        AudioItem item = playlist.getItem(position);

        if (item != null) {
            contextMenu.setHeaderTitle(item.title);

            // group 6: track info
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);

        } else {
            // set generic title
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // group 1: ringtone, only on phone-capable devices
        if (showRingtoneItem) {
            // The ringtone entry appears only on devices that report a phone type, the same test
            // startSetRingtoneService applies again.
            if (isPhoneCapable()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }

        // group 2: notification sound
        if (showNotificationItem) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        // group 3: alarm sound
        if (showAlarmItem) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        // group 4: share
        if (showShareItem) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * This method handles the selection of menu options in context menu
     * @param item the menu item that was selected
     * @return true if handled, false to use default menu handling
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Dispatches on the group id set here or by the list adapter, with the item id holding the
        // row position; since all groups share one switch, the adapter's group constants must
        // differ from 1, 2, 3, 4 and 6 for this to compile.
        boolean result = false;
        Intent intent = null;

        // The item ID holds the position of the list item.
        int itemPosition = item.getItemId();
        // -1 marks an item without a row position, which goes straight to the default handling.
        if (itemPosition == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case 1: {
                result = true;

                if (!showRingtoneItem) break;

                // Write-settings access is checked first; without it the user is sent to the
                // system settings screen and the choice is finished in onActivityResult.
                if (canWriteSettings()) {
                    // Groups 1, 2 and 3 pass RINGTONE_WRITE_PERMISSION_CODE,
                    // NOTIFICATION_WRITE_PERMISSION_CODE and ALARM_WRITE_PERMISSION_CODE (equal to
                    // the group ids) as the request code; setItemAsSound() maps these to
                    // RingtoneManager types.
                    setItemAsSound(RINGTONE_WRITE_PERMISSION_CODE, itemPosition);
                } else {
                    requestWriteSettingsThenSet(RINGTONE_WRITE_PERMISSION_CODE, itemPosition);
                }

                break;
            }

            case 2: {
                result = true;

                if (!showNotificationItem) break;

                if (canWriteSettings()) {
                    setItemAsSound(NOTIFICATION_WRITE_PERMISSION_CODE, itemPosition);
                } else {
                    requestWriteSettingsThenSet(NOTIFICATION_WRITE_PERMISSION_CODE, itemPosition);
                }

                break;
            }

            case 3: {
                result = true;

                if (!showAlarmItem) break;

                if (canWriteSettings()) {
                    setItemAsSound(ALARM_WRITE_PERMISSION_CODE, itemPosition);
                } else {
                    requestWriteSettingsThenSet(ALARM_WRITE_PERMISSION_CODE, itemPosition);
                }

                break;
            }

            case 4: {
                result = true;

                if (!showShareItem) break;

                // A missing playlist or item only shows a toast and leaves intent null, so no
                // share screen starts.
                if (playlist != null) {
                    // process the selected item
                    AudioItem thisItem = playlist.getItem(itemPosition);
                    if (thisItem != null) {
                        String listeningToText = buildListeningToText(thisItem);
                        if (listeningToText.length() == 0) {
                            listeningToText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelResId));
                        }

                        // ensure the intent's target is set to text format
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");

                        // set the text content of the intent
                        intent.putExtra(Intent.EXTRA_TEXT, listeningToText);

                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }

                break;
            }

            case 6: {
                // track info
                result = true;

                if (playlist != null) {
                    AudioItem thisItem = playlist.getItem(itemPosition);
                    if (thisItem != null) {
                        thisItem.type.isLiveStream();

                        // The item is parked in pendingItem, and the progress dialog's
                        // onPrepareDialog starts the matching fetch for it.
                        pendingItem = thisItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }

                break;
            }

            // Builds a PendingIntent that plays this row through AudioService and hands it to the
            // cache download as its play action, for downloadable non-live items only.
            case PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY: {
                // download and play when cached
                result = true;

                if (playlist != null) {
                    AudioItem thisItem = playlist.getItem(itemPosition);

                    if (thisItem != null) {
                        if (thisItem.isDownloadable()
                                && (!thisItem.type.isLiveStream())) {

                            // Each PendingIntent gets a fresh request code from
                            // NotificationIdGenerator, so it is kept apart from earlier ones built
                            // for other rows.
                            int playRequestCode = NotificationIdGenerator.nextId();

                            String title = thisItem.title;

                            Intent playIntent = new Intent("com.lorvedex.musikdjremix.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);

                            // store the track to play
                            playIntent.putExtra("com.lorvedex.musikdjremix.extra.TRACK_INDEX",
                                    itemPosition);

                            playIntent.putExtra("com.lorvedex.musikdjremix.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                playIntent.putExtra("com.lorvedex.musikdjremix.extra.PLAYLIST_ID",
                                        playlist.id);
                            }

                            playIntent.putExtra("com.lorvedex.musikdjremix.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio507740_PlaylistManager.getActionPrefix());

                            if ((title != null) && (!title.isEmpty())) {
                                playIntent.putExtra("com.lorvedex.musikdjremix.extra.TITLE", title);
                            }

                            // enable restoration of the playlist when the service autostarts
                            Intent loadIntent = Audio507740_PlaylistManager.createLoadIntent(
                                    this,
                                    "Audio507740_playlist.json");

                            playIntent.putExtra("com.lorvedex.musikdjremix.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            NotificationIdGenerator.nextId() /* requestCode */,
                                            loadIntent,
                                            0 /* flags */));

                            PendingIntent playPendingIntent = PendingIntent.getService(
                                    this,
                                    playRequestCode,
                                    playIntent,
                                    0 /* flags */);

                            if (playPendingIntent != null) {
                                // With the cache service bound the download starts directly;
                                // otherwise a DOWNLOAD intent carrying the URL, AUTOPLAY true and
                                // the same PendingIntent starts the service.
                                if (cacheService != null) {
                                    cacheService.startDownload(thisItem.url,
                                            false,
                                            true,
                                            playPendingIntent);

                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.lorvedex.musikdjremix.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    // store the uri and autoplay flag in the intent
                                    downloadIntent.putExtra("com.lorvedex.musikdjremix.extra.FROM_URI", thisItem.url);
                                    downloadIntent.putExtra("com.lorvedex.musikdjremix.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.lorvedex.musikdjremix.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);

                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();

                            } else {
                                Toast.makeText(
                                        Audio507740.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }

                break;
            }

            case PlaylistAdapter.GROUP_DOWNLOAD: {
                // download
                result = true;

                if (playlist != null) {
                    AudioItem thisItem = playlist.getItem(itemPosition);

                    if (thisItem != null) {
                        // Only downloadable items that are not live streams are downloaded; other
                        // rows are consumed silently.
                        if (thisItem.isDownloadable()
                                && (!thisItem.type.isLiveStream())) {

                            if (cacheService != null) {
                                cacheService.download(thisItem.url);

                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.lorvedex.musikdjremix.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                // store the uri and autoplay flag in the intent
                                downloadIntent.putExtra("com.lorvedex.musikdjremix.extra.FROM_URI", thisItem.url);
                                downloadIntent.putExtra("com.lorvedex.musikdjremix.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                        }
                    }
                }

                break;
            }

            case PlaylistAdapter.GROUP_CANCEL_DOWNLOAD: {
                // cancel download
                result = true;

                if (playlist != null) {
                    // Cancelling needs the bound cache service; without it the action does
                    // nothing.
                    if (cacheService != null) {
                        AudioItem thisItem = playlist.getItem(itemPosition);
                        if (thisItem != null) {
                            cacheService.cancelDownload(thisItem.url);
                        }
                    }
                }

                break;
            }

            // Play and select both start the row through playTrackAt.
            case PlaylistAdapter.GROUP_PLAY: {
                result = true;

                playTrackAt(itemPosition);

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }

            case PlaylistAdapter.GROUP_SELECT: {
                result = true;

                playTrackAt(itemPosition);

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }

            case PlaylistAdapter.GROUP_PAUSE: {
                // pause
                result = true;

                // Pause and stop act only on the row the service is currently on, and only when it
                // plays this playlist; other rows are consumed without effect.
                if ((audioService != null)
                        && (playlist != null)) {

                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                    if (samePlaylist && playlist.isCurrentIndex(itemPosition)) {
                        // pause the current track
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                }

                break;
            }

            case PlaylistAdapter.GROUP_STOP: {
                // stop
                result = true;

                if ((audioService != null)
                        && (playlist != null)) {

                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                    if (samePlaylist && playlist.isCurrentIndex(itemPosition)) {
                        // stop the current track
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                }

                break;
            }

            case PlaylistAdapter.GROUP_RESTART: {
                // reset the playback position
                result = true;

                // The current row is rewound with seekTo(0), and the cache size is set to 0
                // whenever the cache service is bound. Example: restarting a non-current row
                // without a bound cache changes nothing and skips the list redraw.
                if ((audioService != null)
                        && (playlist != null)) {

                    boolean changed = false;
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                    if (samePlaylist && playlist.isCurrentIndex(itemPosition)) {
                        // set the position to beginning (0) on the current track
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setSize(playlist.getTrackUri(itemPosition), 0);
                        }

                        changed = true;

                    } else if (cacheService != null) {
                        cacheService.setSize(playlist.getTrackUri(itemPosition), 0);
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
            }

            case PlaylistAdapter.GROUP_DELETE: {
                // delete the cached file
                result = true;

                if (playlist != null) {
                    AudioItem thisItem = playlist.getItem(itemPosition);
                    if (thisItem != null) {
                        if (cacheService != null) {
                            // Deletion falls back to a DELETE intent to AudioCacheService when it
                            // is not bound.
                            cacheService.deleteFromCache(thisItem.url);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.lorvedex.musikdjremix.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            // store the uri in the intent
                            deleteIntent.putExtra("com.lorvedex.musikdjremix.extra.FROM_URI", thisItem.url);

                            startService(deleteIntent);
                        }
                    }
                }

                break;
            }
        }

        if ((! result)) {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * These codes equal the context menu group ids and double as permission request codes matched
     * in onRequestPermissionsResult.
     */
    private final static int RINGTONE_WRITE_PERMISSION_CODE = 1;
    private final static int NOTIFICATION_WRITE_PERMISSION_CODE = 2;
    private final static int ALARM_WRITE_PERMISSION_CODE = 3;

    /**
     * Needs WRITE_EXTERNAL_STORAGE: without it the pending fields are stored and permission is
     * requested, after a rationale dialog or directly, and onRequestPermissionsResult finishes the
     * job; with it the code maps to a RingtoneManager type and the pending fields are cleared. An
     * unknown code only clears them.
     */
    private void setItemAsSound(int requestCode, int itemIndex) {
        // store the parameters for later retrieval
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;

        // check if permission is available
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // check if user has denied permission in the past and has not checked "Never ask again"
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show a dialog indicating the application needs the permission
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int whichButton) {
                        switch (whichButton) {
                            // Declining or an unexpected button drops the pending choice; OK
                            // passes the stored code so the result handler maps it back to a sound
                            // type.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // cancel operation
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE: {
                                // request permission for write storage
                                ActivityCompat.requestPermissions(
                                        Audio507740.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE} /* permissions */,
                                        pendingRequestCode);
                                break;
                            }

                            default: {
                                // unexpected button
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // cancel operation
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        clickListener,
                        cancelListener);

            } else {
                // request permission for write storage
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE} /* permissions */,
                        requestCode);
            }

            return;
        }

        // have permission for save, convert asset to file and set as sound
        switch (requestCode) {
            case RINGTONE_WRITE_PERMISSION_CODE: {
                startSetRingtoneService(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case NOTIFICATION_WRITE_PERMISSION_CODE: {
                startSetRingtoneService(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case ALARM_WRITE_PERMISSION_CODE: {
                startSetRingtoneService(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            default: {
                break;
            }
        }

        // reset variables
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener clickListener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * pendingItemIndex, stored before the request, says which row to set. An empty grantResults
     * array (an interrupted request) or a denial sets nothing, and the pending fields are cleared
     * in every branch, including codes from other requests.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_WRITE_PERMISSION_CODE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // user has now granted permission to save to file
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case NOTIFICATION_WRITE_PERMISSION_CODE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // user has now granted permission to save to file
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case ALARM_WRITE_PERMISSION_CODE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // user has now granted permission to save to file
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // reset pending variables
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Stores the choice and explains why write-settings access is needed. OK opens the system
     * screen for this package with request code 50, which onActivityResult checks, and leaves the
     * pending fields set for it; cancel or any other button clears them.
     */
    private void requestWriteSettingsThenSet(int requestCode, int itemIndex) {
        // store the parameters for later retrieval
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;

        // show a dialog indicating the application needs the permission
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        // cancel operation
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }

                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lorvedex.musikdjremix"));
                        startActivityForResult(intent, 50);

                        break;
                    }

                    default: {
                        // unexpected button
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                // cancel operation
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                clickListener,
                cancelListener);
    }

    /**
     * Check if the app has permission to write to device settings
     */
    private boolean canWriteSettings() {
        // Before API 23 (M) there is no separate write-settings grant, so the result stays true.
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Clears the pending fetch state at once, then posts the dialog work to the handler so it runs
     * on the handler's thread even when called from a worker. Null stats, or the shared empty
     * instance compared by reference, give just the item title; otherwise the status lines are
     * built. Artist, album and year are cleared, so onPrepareDialog hides those rows.
     */
    void loadTrackInfo(final AudioItem requestItem,
                               final StreamStats stats) {

        pendingLoad = null;

        // clear the pending item
        pendingItem = null;

        if (handler != null) {
            // use a handler to ensure the dialog is created
            // in the correct thread
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AudioItem item = requestItem;

                    // remove the "loading" dialog
                    removeDialog(DIALOG_GETTING_INFO);

                    if ((stats == null) || (stats == StreamStats.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";

                    } else {
                        // get local reference to line separator
                        String LINE_SEPARATOR = System.getProperty("line.separator");

                        // create track information
                        if (stats.getCurrentSong().length() > 0) {
                            // Example: title "Radio" and current song "Tune" give "Radio", two
                            // line separators, then "Tune".
                            trackInfoTitle = item.title + LINE_SEPARATOR + LINE_SEPARATOR + stats.getCurrentSong();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero onlineStatus selects the online string.
                        int statusResId = (stats.onlineStatus != 0) ?
                                R.string.metadata_status_online:
                                R.string.metadata_status_offline;

                        // Five lines joined by the platform line separator: status, current and
                        // unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(statusResId) + LINE_SEPARATOR
                                + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + LINE_SEPARATOR
                                + getString(R.string.metadata_peak_listeners, stats.peakListeners) + LINE_SEPARATOR
                                + getString(R.string.metadata_max_listeners, stats.maxListeners) + LINE_SEPARATOR
                                + getString(R.string.metadata_bitrate, stats.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Fresh info starts at the top of the text.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewStatusUrl(item.url);
                }
            });
        }
    }

    /**
     * Example: when url holds the same string as lastBadStatusUrl, equals is true and the method
     * returns false, so onPrepareDialog skips the fetch and calls loadTrackInfo with empty stats.
     */
    private boolean isNewStatusUrl(final String url) {
        // A null lastBadStatusUrl makes every non-null URL count as new. A null URL never counts as
        // new, so a live item without a URL skips the metadata fetch.
        return (url != null) && (! url.equals(lastBadStatusUrl));
    }

    /**
     * Create and return dialogs for display by the activity
     *
     * @param dialogId the dialog identifier
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // Managed dialogs are built once per id and reused until removeDialog; the info dialog
        // keeps its inflated view in trackInfoView for onPrepareDialog and onSaveInstanceState.
        Dialog dialog;

        switch (dialogId) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int whichButton) {
                                // Both closing paths clear showingTrackInfo, which
                                // onSaveInstanceState stores and onCreate uses to pick the reload
                                // age.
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
                break;
            }

            case DIALOG_GETTING_INFO: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling tears down only while a fetch runs: the task is cancelled,
                        // the pending item forgotten, and removeDialog makes the next show build a
                        // fresh dialog.
                        if (pendingLoad != null) {
                            pendingLoad.cancel(true);
                            pendingLoad = null;
                            pendingItem = null;
                            Audio507740.this.removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });

                break;
            }

            default: {
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }

        return dialog;
    }

    /**
     * Prepare is called after onCreateDialog().
     *
     * @param dialogId       the dialog identifier
     * @param dialogInstance the dialog to prepare
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialogInstance) {
        // Runs on every showDialog, so each show of the progress dialog starts one fetch for
        // pendingItem: live streams use MetadataFetchTask unless the URL matches lastBadStatusUrl,
        // assets use AssetInfoTask on the asset's file descriptor, and other items use
        // HttpInfoLoader on the URL. The info dialog case copies the stored texts into its views.
        super.onPrepareDialog(dialogId, dialogInstance);

        switch (dialogId) {
            case DIALOG_GETTING_INFO: {
                final AudioItem currentItem = pendingItem;
                if (currentItem != null) {

                    if (currentItem.type.isLiveStream()) {
                        // If the stream returned the same bad HTML before, another metadata
                        // retrieval will return no information, so show the item info only.
                        if (isNewStatusUrl(currentItem.url)) {
                            pendingItem = currentItem;

                            MetadataFetchTask.Listener metadataCallback = new Audio507740TrackInfoListener(this, currentItem);

                            MetadataFetchTask metadataFetch = new MetadataFetchTask(metadataCallback);

                            pendingLoad = metadataFetch;

                            metadataFetch.execute(new String[]{currentItem.url});

                        } else {
                            // A known bad status URL skips the network and shows the item's own
                            // fields with empty stats.
                            loadTrackInfo(currentItem, StreamStats.empty());
                        }

                    } else {
                        // get the info
                        pendingItem = currentItem;

                        TrackInfoHandler callback = new Audio507740TrackInfoCallback(this, currentItem);

                        if (currentItem.isAsset()) {
                            // load file info from asset if the item is an asset
                            AssetInfoTask infoFetch = new AssetInfoTask(callback);

                            pendingLoad = infoFetch;

                            try {
                                String url = currentItem.url;
                                // Example: folder "tracks" and url "a.mp3" open the asset
                                // "tracks/a.mp3"; a null or empty folder leaves the url unchanged.
                                String folder = playlist.folder;
                                if ((folder != null) && (!"".equals(folder))) {
                                    url = folder + "/" + url;
                                }

                                infoFetch.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                            } catch (IOException e) {
                                // A missing asset clears the fetch state and posts the item
                                // runnable, which runs after onPrepareDialog returns.
                                e.printStackTrace();

                                pendingLoad = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Audio507740TrackInfoRunnable(this, currentItem));
                                }
                            }

                        } else {
                            // load file info from the item URL
                            HttpInfoLoader infoFetch = new HttpInfoLoader(callback);

                            pendingLoad = infoFetch;

                            infoFetch.execute(new String[]{currentItem.url});
                        }
                    }
                } else {
                    // Without a pending item the error runnable is posted instead of a fetch.
                    if (handler != null) {
                        handler.post(new Audio507740ErrorRunnable(this));
                    }
                }

                break;
            }

            case DIALOG_TRACK_INFO: {
                // Fills the views only while showingTrackInfo; each optional section shows its
                // heading, rule and text when its string is non-empty and hides all three
                // otherwise.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        // store the title text.
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            // An empty title falls back to the track_has_no_title string instead
                            // of hiding the row.
                            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                                titleText.setText(trackInfoTitle);
                            } else {
                                titleText.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        // store the artist text
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }

                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }

                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }

                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }

                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }

                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }

                        // store the album text
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }

                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }

                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }

                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }

                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }

                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        // store the year text
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }

                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }

                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }

                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }

                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }

                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        // store the shoutcast info text
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }

                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }

                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }

                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }

                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }

                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        // store the description text
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }

                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }

                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                // restore the scroll position
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                // The scroll is posted so it runs after the text has been laid
                                // out; it happens only when a description exists, so without one
                                // the dialog stays at the top.
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }

                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }

                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }

                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                break;
            }
        }
    }

    /**
     * Handle the result of the write settings request.
     *
     * @param requestCode  the request code originally supplied to startActivityForResult(), allowing you to identify who this result came from.
     * @param resultCode   the integer result code returned by the child activity through its setResult().
     * @param data         an Intent, which can return result data to the caller (various data can be attached to Intent "extras").
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 returns from the write-settings screen. If access is now granted and a
        // choice is pending, setItemAsSound resumes it, which may still ask for storage
        // permission; otherwise the pending choice is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // if the ringtone write was previously pending, continue and start
                // the set ringtone service
                if (pendingRequestCode != -1) {
                    if (pendingItemIndex != -1) {
                        setItemAsSound(pendingRequestCode, pendingItemIndex);
                    }
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /* Returns true if the device has a phone radio with
     * non-zero phone type, or if the telephony service is unavailable.
     */
    private boolean isPhoneCapable() {
        // Hides the ringtone context entry and refuses TYPE_RINGTONE in startSetRingtoneService;
        // an unavailable telephony service counts as capable.
        boolean result = true;

        // get the telephony service
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // if the telephony manager is available, check if the device is voice-capable
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /*
     * Sets a selected item as the user's ringtone, notification or alarm sound
     * if external storage is mounted.
     */
    private void startSetRingtoneService(final int itemIndex, final int ringtoneType) {
        // Ensure that the media is mounted
        boolean externalStorageAvailable;
        // Checks in order: mounted external storage, a playlist, a valid row, not a live stream,
        // and phone capability for ringtones, each failure showing a toast. Success starts
        // SetRingtoneService with the item, the playlist folder and the type; its outcome arrives
        // as a broadcast to SetRingtoneReceiver.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            externalStorageAvailable = true;
        } else {
            externalStorageAvailable = false;
        }

        if (externalStorageAvailable) {
            // get item from playlist
            AudioItem currentItem;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    currentItem = playlist.getItem(itemIndex);
                } else {
                    currentItem = null;
                }

                if (currentItem != null) {
                    if (currentItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType));
                        Toast.makeText(Audio507740.this, message, Toast.LENGTH_LONG).show();

                        return;
                    }

                    if (!isPhoneCapable() &&
                            (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Audio507740.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        return;
                    }

                    // start the set ringtone service
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    // put the selected audio item in the intent
                    intent.putExtra("com.lorvedex.musikdjremix.SetRingtoneService.AUDIO_ITEM", currentItem);
                    intent.putExtra("com.lorvedex.musikdjremix.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                    // put the ringtone type in the intent
                    intent.putExtra("com.lorvedex.musikdjremix.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);

                } else {
                    Toast.makeText(
                            Audio507740.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                // no playlist
                Toast.makeText(
                        Audio507740.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Get the label for the sound type
     *
     * @param ringtoneType the sound identifier (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION,
     *                     or TYPE_ALARM)
     * @return the string describing the given type
     */
    private String getTypeLabel(final int ringtoneType) {
        // Every caller in this class passes one of the three RingtoneManager types, so the
        // exception marks an unexpected value.
        String result;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                result = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                result = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                result = getString(R.string.alarm_sound);
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return result;
    }

    /**
     * Builds the share text: title, then artist, album and year in parentheses joined by comma and
     * space, then a space and the URL when shareable; with no title only the URL is used. Example:
     * title "T", artist "A", no album, year "Y" gives "T (A, Y)". The result always goes through
     * listening_to, even for a null item.
     */
    private String buildListeningToText(AudioItem item) {
        String itemTitle = "";

        if (item != null) {
            // get the item title
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                itemTitle = title;

                String artistName = item.artist;
                String albumName = item.album;
                String yearName = item.year;

                boolean haveArtist = (artistName != null) && (artistName.length() > 0);
                boolean haveAlbum = (albumName != null) && (albumName.length() > 0);
                boolean haveYear = (yearName != null) && (yearName.length() > 0);

                if (haveArtist || haveAlbum || haveYear) {
                    itemTitle += " (";
                    if (haveArtist) {
                        itemTitle += artistName;

                        if (haveAlbum) {
                            itemTitle += ", " + albumName;
                        }

                        if (haveYear) {
                            itemTitle += ", " + yearName;
                        }

                    } else if (haveAlbum) {
                        // process album and year
                        itemTitle += albumName;

                        if (haveYear) {
                            itemTitle += ", " + yearName;
                        }

                    } else if (haveYear) {
                        // process year only
                        itemTitle += yearName;
                    }

                    itemTitle += ")";
                }

                if (item.hasShareableUrl()) {
                    if (itemTitle.length() > 0) itemTitle += " ";
                    itemTitle += item.url;
                }

            } else {
                // use the URL if no title
                String url = item.url;
                if ((url != null) && (url.length() > 0)) {
                    itemTitle = item.url;
                }
            }
        }

        return getString(R.string.listening_to, itemTitle);
    }

    /**
     * @param view The view that was clicked
     */
    @Override
    public void onClick(final View view) {
        // Play hands the playlist to the service and starts at the playlist's current index, or 0
        // without a playlist. Prev and next go through the service only when it holds this
        // playlist; otherwise they move the UI list's index and redraw the rows. Shuffle toggles,
        // and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF with a toast each time.
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // start the player in service, which will load the playlist
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int trackIndex;
                    // The index is passed as the playlist reports it, so the service starts from
                    // whichever row the UI list marks current.
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentTrackIndex();
                    } else {
                        trackIndex = 0;
                    }
                    playIntent.putExtra("com.lorvedex.musikdjremix.extra.TRACK_INDEX",
                            trackIndex);
                    playIntent.putExtra("com.lorvedex.musikdjremix.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    // pause the playback
                    startService(new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    // stop the playback
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // audioService is non-null here because isCurrentPlaylistPlaying requires it.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles against the stored mode, not the button's current look.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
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

                    case ALL_TRACKS: {
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Start playlist refresh animation for the "Refresh" menu item button
     */
    void startRefreshAnimation() {
        // Expands the item's action view when the menu exists; otherwise the request is remembered
        // in refreshPending for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;

        } else {
            refreshPending = true;
        }
    }

    /**
     * Stop playlist refresh animation for the "Refresh" menu item button
     */
    private void stopRefreshAnimation() {
        // Collapses the action view when present and clears the pending request either way.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshPending = false;
    }

    /**
     * Update the UI to reflect the current playback state
     */
    private void updatePlaybackUi() {
        // get the seek bar and set the event handler
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // The seek bar is looked up on every call, and a layout without it skips all updates.
        // Unless the service holds this playlist, an idle state is shown: disabled bar, zero
        // times, no_track title, play button, no blink. Otherwise the bar is sized to the
        // duration, -1 times show as 0:00, the one-second ticker starts while playing, and a seek
        // listener is installed.
        if (seekBar == null) return;

        if ((audioService == null) ||
                (! isCurrentPlaylistPlaying())) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(Audio507740.this.getString(R.string.no_track));
            stopTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        if (audioService.isActive()) {
            seekBar.setMax(audioService.getDuration());

            // if no text previously set for title, set it to the
            // playing station title
            if ((titleView == null) ||
                    (statusText == null) ||
                    (statusText.equals(getString(R.string.no_track)))) {

                // The service text replaces the title only when the view was just looked up again,
                // no title was set, or it still shows no_track.
                setTrackTitle(audioService.getNowPlayingText());
            }

            int currentTime = audioService.getCurrentPosition();
            if (currentTime != -1) {
                seekBar.setProgress(currentTime);
                setCurrentTimeText(TimeFormatter.format(currentTime));
            } else {
                // reset the progress
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTimeText(TimeFormatter.format(duration));
            } else {
                setTotalTimeText("0:00");
            }

            // post message to increment progress
            if (audioService.isPlaying()) {
                // Starts progressTicker, which reposts itself every 1000 ms while the service
                // keeps playing.
                seekBar.postDelayed(progressTicker, 1000L);
            }
        } else {
            // reset the progress
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser)
            {
                // fromUser filters out setProgress calls from the ticker and broadcasts, so only
                // drags seek; the time label follows the drag even when the service plays another
                // list.
                if ((fromUser)
                        && (audioService != null)) {

                    if (isCurrentPlaylistPlaying()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
        });

        // set play and pause button visibility
        updatePlayPauseButtons(audioService.isPlaying());
    }

    // ask the playlist manager to load the playlist file
    private void loadPlaylistFile(long maxAgeMillis) {
        // Sends LOAD with the JSON filename and the maximum age; the answer arrives as
        // PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
        Intent serviceIntent = new Intent(
                "com.lorvedex.musikdjremix.Audio507740.PlaylistManager.action.LOAD",
                null,
                this,
                Audio507740_PlaylistManager.class);

        // store the file's name in the intent
        serviceIntent.putExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.FILENAME",
                "Audio507740_playlist.json");

        // store the maximum age passed to the method
        serviceIntent.putExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(serviceIntent);
    }

    // save the playlist file
    private void savePlaylist() {
        // Hands the current list to the manager through setCurrentPlaylist before starting SAVE
        // with the JSON filename that loadPlaylistFile reads.
        Intent serviceIntent = new Intent("com.lorvedex.musikdjremix.Audio507740.PlaylistManager.action.SAVE",
                null,
                this,
                Audio507740_PlaylistManager.class);

        // store the file's name in the intent
        serviceIntent.putExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.FILENAME",
                "Audio507740_playlist.json");

        // store the playlist for the service action
        Audio507740_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);
    }

    /**
     * Pause shows only while playing this playlist; in every other case play shows. Example: a
     * service playing another list keeps the play button visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }

            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches to the accent colour; SEQUENTIAL and
     * any other value reset the shuffle drawable in the dimmed colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS uses the plain repeat drawable in the
     * accent colour, since the second setColorFilter replaces the filter set just before it; OFF
     * uses it dimmed.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // reuse a single toast so messages replace each other
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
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

    /**
     * statusText is updated even when the view is missing, so the saved state and the no_track
     * checks see the latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Works only once currentTimeView has been looked up; it stops the timer and forces the label
     * visible, since a tick may have left it invisible.
     */
    void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Looks the seek bar up again if onStop dropped it, then zeroes both the bar and the current
     * time.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    // check whether the cached file for the given name exists
    private boolean isCachedFileAvailable(String filename) {
        // Called from CacheSyncTask's worker thread; false without a bound cache service or a
        // non-empty name, otherwise true only if the file at the cache service's path exists.
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * Hand the new playlist to the service, keeping the service's current track
     * selected when the playlists match.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds a different list that matches newPlaylist, the service's current
        // item is located in the new list and made current there; a service list that matches
        // neither makes the method return without handing anything over. Otherwise the service's
        // playback state is copied before setPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();

                // playlist is the field the receiver has just set to newPlaylist, so this compares
                // the service list with the new list.
                if (!servicePlaylist.isEquivalentTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Example: service index 3 holds an item that is not the service's current
                    // item, indexOf finds nothing, and indexOfUri finds the URL at 5, so row 5
                    // becomes current.
                    int index = servicePlaylist.getCurrentTrackIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's state into the new list before handing it over.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    // service connection for player service
    private ServiceConnection playerConnection = new ServiceConnection() {
        // On connect the UI refreshes and, when paused on this playlist, the time starts blinking.
        // A matching non-empty service list replaces the UI list; a null or empty one receives the
        // UI list; a non-matching one is left alone. Pending auto-play then runs through
        // playTrackAt.
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();

            serviceBound = true;
            updatePlaybackUi();

            // if the player is paused on this playlist, blink the time
            if ((audioService != null)
                    && (isCurrentPlaylistPlaying())
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startTimeBlink();
            }

            // check if loaded playlist is different than playlist displayed
            // in the UI
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // if the service playlist is not empty,
                // use it to replace the matching playlist shown in the UI
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // The UI field now holds the object returned by getPlaylist, and the adapter
                    // is pointed at it as well.
                    if (playlist.matches(servicePlaylist)) {
                        // replace the playlist with the one from the service
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        // refresh the display
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                } else {
                    // update the service playlist with the one in the UI
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit track wins over autoPlayPending; both are consumed so a later
                // reconnect does not replay them.
                if ((autoPlayTrackIndex >= 0)) {
                    playTrackAt(autoPlayTrackIndex);

                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; audioService keeps the last instance until onDestroy.
            serviceBound = false;
        }
    };

    // cause the current time to "blink" to indicate that the player is paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        // Example: starting from false, the first tick hides the label and sets the flag true, the
        // second shows it and sets the flag false.
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick flips the view between visible and invisible; timeBlinkVisible holds
                // the state for the next tick.
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    // update the seek bar and current time once a second while playing
    private Runnable progressTicker = new Runnable() {
        // Reads the service position each tick, shows -1 as 0:00, and reposts itself after 1000 ms
        // only while the service is playing, so a pause or stop ends the chain.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The empty body skips the inherited handler when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {}

    /**
     * Registered in onStart for the ringtone-set and error broadcasts from SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.lorvedex.musikdjremix.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorvedex.musikdjremix.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies manager results: a loaded or expanded list replaces the UI list with the stored
     * modes, is synced with the service, redrawn and, for loaded lists, saved again through the
     * manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lorvedex.musikdjremix.Audio507740.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // update the service only if it plays this playlist or has none
                boolean updateService = true;
                // Decided before playlist is replaced, so the test uses the list the UI had
                // before: no service, or a service on a different list, means no push.
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio507740_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Modes from preferences override whatever the file stored.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // The loaded list is written back at once through the manager.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }

                return;
            }

            // NOT_LOADED falls back to expanding the list from the resource arrays.
            if ("com.lorvedex.musikdjremix.Audio507740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.lorvedex.musikdjremix.Audio507740.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio507740_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The animation stops whether or not the manager returned a list.
                stopRefreshAnimation();
                return;
            }

            // PLAYLIST_SAVED needs no work; for ERROR the STATUS extra is parsed with valueOf,
            // which throws on an unknown name, and only ERROR_EXPANDING stops the animation.
            if (!"com.lorvedex.musikdjremix.Audio507740.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lorvedex.musikdjremix.Audio507740.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * AudioCacheServiceReceiver receives broadcasts from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * AudioServiceReceiver is a broadcast receiver used to interact with a
     * asynchronous service that sends broadcasts of player state, track position,
     * and track changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast while the service does not hold this playlist. STATE_CHANGED
         * maps Preparing, Stopped, Playing and Paused onto title, buttons, progress and blink and
         * then redraws the rows; POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED updates
         * the title; ERROR shows its message as title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.lorvedex.musikdjremix.broadcast.STATE_CHANGED".equals(action)) {
                // get the state extra
                String state = intent.getStringExtra("com.lorvedex.musikdjremix.extra.STATE");
                intent.getIntExtra("com.lorvedex.musikdjremix.extra.PLAYER_TYPE", 0);

                // valueOf throws on an unknown or missing state name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopTimeBlink();

                        // reset the progress
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    }

                    // A stopped player blanks a real title but leaves no_track or an unset title
                    // alone.
                    case Stopped: {
                        // reset the progress
                        resetProgress();

                        updatePlayPauseButtons(false);

                        stopTimeBlink();

                        // clear the title if not already set
                        if (statusText != null) {
                            if (! statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }

                        break;
                    }

                    case Playing: {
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

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.lorvedex.musikdjremix.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.lorvedex.musikdjremix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.lorvedex.musikdjremix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playingText = intent.getStringExtra("com.lorvedex.musikdjremix.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track; non-empty text is blanked while the service is
                // stopped and a real title is shown, the same rule as the Stopped case.
                if ((playingText == null) || (playingText.length() == 0)) {
                    playingText = getString(R.string.no_track);

                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (! statusText.equals(getString(R.string.no_track))) {
                                    playingText = "";
                                }
                            }
                        }
                    }
                }

                setTrackTitle(playingText);

            } else if (!"com.lorvedex.musikdjremix.broadcast.TRACK_CHANGED".equals(action)
                    && "com.lorvedex.musikdjremix.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.lorvedex.musikdjremix.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Walks the UI playlist on a worker thread and reconciles each cached entry with the file
     * system and cache settings: flagged entries lose the flag when caching is off or the file is
     * gone, and downloaded entries are flagged or reset to NONE. With the player connected it also
     * downloads QUEUED items when allowed, marks stale PLAYING or STREAMING entries STOPPED, and
     * sets the current row's status; onPostExecute redraws when anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio507740 activity;

        @Override
        protected final Boolean doInBackground(final Object... params) {
            Playlist playlist = activity.playlist;
            boolean haveCacheChanged = false;

            if ((playlist != null) && (activity.cacheService != null)) {
                boolean allowCache = CacheSettings.isAllowed();
                boolean autoCache = CacheSettings.isDownloadAllowed();

                if (activity.audioService != null) {
                    // check if the playlist in the service matches the playlist being displayed
                    boolean inSync = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Out of sync, isSame no longer decides anything, since each later check also
                    // tests inSync.
                    AudioItem currentItem = inSync ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // update all of the cache items in the playlist
                    int listSize = activity.playlist.size();

                    // The loop stops early once onStop cancels the task.
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;

                        String urlString = audioItem.url;

                        boolean isSame = audioItem.isSameAs(currentItem);

                        if (activity.cacheService.isCached(urlString)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(urlString);

                            if (cacheItem.available) {
                                // if file isn't available, remove flag
                                if (!(allowCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.cacheService.setFlagged(urlString, false);
                                    haveCacheChanged = true;
                                }

                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                // A finished download not yet flagged is flagged when caching is
                                // allowed and its file exists; otherwise its status drops to NONE.
                                if (allowCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setFlagged(urlString, true);
                                } else {
                                    activity.cacheService.setItemStatus(urlString, CacheItem.Status.NONE);
                                }

                                haveCacheChanged = true;
                            }

                            // The status is read from the CacheItem fetched before the updates
                            // above.
                            CacheItem.Status cacheItemStatus = cacheItem.status;

                            // if auto-cache and item is queued, add the item to the download queue
                            if (autoCache && cacheItemStatus == CacheItem.Status.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.download(audioItem.url);
                                }

                            } else if ((cacheItemStatus == CacheItem.Status.PLAYING || cacheItemStatus == CacheItem.Status.STREAMING)
                                    && (!inSync || !isSame)) {
                                // PLAYING or STREAMING on any row other than the service's current
                                // one is stale and becomes STOPPED.
                                activity.cacheService.setItemStatus(urlString, CacheItem.Status.STOPPED);
                                haveCacheChanged = true;
                            }
                        }

                        // update the current item status
                        if (inSync && isSame) {
                            // For the current row the live player state wins: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and no change otherwise.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(urlString, CacheItem.Status.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(urlString, CacheItem.Status.PLAYING);
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }

                                activity.cacheService.setItemStatus(urlString, CacheItem.Status.PAUSED);
                            }

                            haveCacheChanged = true;
                        }
                    }
                } else {
                    // no service loaded, so only respond to cached items
                    int listSize = activity.playlist.size();

                    // Without the player service only the flag and DOWNLOADED reconciliation runs,
                    // and each changed entry sets haveCacheChanged.
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;

                        String urlString = audioItem.url;

                        if (activity.cacheService.isCached(urlString)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(urlString);

                            if (cacheItem.available) {
                                // if file is available, keep the flag
                                if (allowCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }

                                activity.cacheService.setFlagged(urlString, false);

                            } else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }

                                if (allowCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setFlagged(urlString, true);
                                } else {
                                    activity.cacheService.setItemStatus(urlString, CacheItem.Status.NONE);
                                }
                            }

                            haveCacheChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return Boolean.valueOf(haveCacheChanged);
        }

        @Override
        protected final void onPostExecute(final Boolean haveCacheChanged) {
            // Runs on the main thread; skipped when cancelled or unchanged, and tolerates a
            // missing list view.
            if (!isCancelled() && haveCacheChanged && activity.recyclerView != null) {
                // update the recyclerview
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

}
