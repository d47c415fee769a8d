/*
 * Runs playlist load, expand and save requests as a background intent service and reports each
 * outcome through local broadcasts. onHandleIntent handles the queued intents one at a time on a
 * worker thread, while onStartCommand sees each intent first on the main thread, so a cancel
 * request can flag the running store or builder at once. A loaded or expanded playlist becomes the
 * static current playlist, which later expand and save requests read. Every phase change goes
 * through setStatus, which also writes the status name to shared preferences, so readStatus and
 * the is... helpers can query it from any component.
 */
package com.lorvedex.musikdjremix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio507744_PlaylistManager extends IntentService {
    
    public Audio507744_PlaylistManager() {
        super("Audio507744_PlaylistManager");
        
    }
    /**
     * Shared by every service instance and thread. Within this class it is set only after a
     * successful load or expand, and it is read as the seed for ACTION_EXPAND and as the source
     * for ACTION_SAVE. It is null until the first such success.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent assigns and uses them on the worker thread. Each field holds the latest
     * operation's object, so a cancel reaches whatever is in progress.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set by ACTION_CANCEL and never cleared here, so later load and expand requests handled by
     * the same instance are reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus and is sent as EXTRA_STATUS in the not-loaded and
     * error broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so only receivers registered in this app's
        // process get them.
        broadcaster = LocalBroadcastManager.getInstance(this);       
    }

    @Override
    public void onDestroy() {

        // While the status is SAVING the store is left alone, so destroying the service does not
        // mark a write in progress as cancelled. In any other status, a store that is still
        // loading or saving is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if ((store != null) &&
                    (store.isLoading() || store.isSaving())) {
                store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }
        }
        // The builder is cancelled whatever the status is, as long as it is pending or running.
        if ((builder != null) &&
                (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so it reaches a load or
            // expand that the worker thread is still running.
            if (com.lorvedex.musikdjremix.Audio507744_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null)
                    store.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
                if (builder != null)
                    builder.cancel();
                stopSelf();
            }
        }
        // The super call queues every intent for onHandleIntent, cancel intents included; there
        // the cancel branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (com.lorvedex.musikdjremix.Audio507744_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent
                        .getStringExtra(com.lorvedex.musikdjremix.Audio507744_PlaylistManager.EXTRA_FILENAME);
                // Without the extra, the maximum age is 24*3600*1000 = 86,400,000 ms. A value of 0
                // or less turns off the age check in loadPlaylist.
                final long maxAgeMilliSecs = intent
                        .getLongExtra(com.lorvedex.musikdjremix.Audio507744_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24L*3600L*1000L);
                // A null or empty name skips the load entirely. The error broadcast then carries
                // ERROR_LOADING and no file name.
                if ((fileName == null) || ("".equals(fileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist pl = loadPlaylist(fileName, maxAgeMilliSecs);       
                    // Cancellation is checked after loadPlaylist returns, so a cancel that arrives
                    // during the load wins over a playlist that was read. It is reported as
                    // CANCELLED_LOADING together with the file name.
                    if (cancelled || 
                            ((store!= null) && (store.isCancelled()) ) ||
                            ((builder!= null) && (builder.isCancelled()) )) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (pl != null) {
                        if (pl!= null) {
                            Intent plIntent = new Intent();
                            plIntent.setAction(
                                Audio507744_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            plIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced before the broadcast goes out,
                            // because the broadcast carries only the file name and id, and
                            // receivers fetch the playlist itself through getCurrentPlaylist.
                            Audio507744_PlaylistManager.setCurrentPlaylist(pl);
                            plIntent.putExtra(
                                    Audio507744_PlaylistManager.EXTRA_FILENAME, fileName);
                            plIntent.putExtra(
                                Audio507744_PlaylistManager.EXTRA_PLAYLIST_ID, pl.id);
                            broadcaster.sendBroadcast(plIntent);
                        }
                    } else {
                        // A null playlist that was not cancelled keeps the status loadPlaylist
                        // set, such as NOT_FOUND, STALE or ERROR_LOADING. That name goes out in
                        // EXTRA_STATUS so receivers can tell the cases apart.
                        Intent plIntent = new Intent();
                        plIntent.setAction(
                            Audio507744_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        plIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        plIntent.putExtra(
                            Audio507744_PlaylistManager.EXTRA_STATUS, status.name());
                        plIntent.putExtra(
                                Audio507744_PlaylistManager.EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(plIntent);
                    }
                }  
            } else if (com.lorvedex.musikdjremix.Audio507744_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the current playlist. When there is none, it fails
                // with ERROR_EXPANDING and a broadcast that has neither a file name nor an id.
                Playlist plSeeds = Audio507744_PlaylistManager.getCurrentPlaylist();
                if (plSeeds == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The seed id is kept in a local so the error broadcasts after building still
                // carry it.
                String plSeedsId = plSeeds.id;
                Playlist plFinal = null;
                // Each of these extras is a string-array resource id. The four arrays are read
                // from resources and passed together to addTracks.
                int fileNamesResId = intent.getIntExtra(Audio507744_PlaylistManager.EXTRA_FILENAMES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(Audio507744_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(Audio507744_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(Audio507744_PlaylistManager.EXTRA_TRACKTYPES_RES_ID, 0);
                final String fileName = intent
                                .getStringExtra(Audio507744_PlaylistManager.EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // Saving after expansion is only considered when the name is not the empty string.
                // A null name still passes this test, and savePlaylist then rejects it with
                // ERROR_SAVING.
                if (!"".equals(fileName)) {
                    saveAfterExpanding = intent
                             .getBooleanExtra(
                                     Audio507744_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, plSeeds.id);
                    return;
                } else {
                    Resources res = this.getResources();
                    if (res != null) {
                        // The builder is stored in the field before it starts building, so a
                        // cancel on the main thread can stop addTracks or build. It keeps the
                        // seed's id and name and copies its shuffle, repeat, index and position,
                        // so the expanded list resumes where the seed was.
                        builder = new Playlist.PlaylistBuilder(plSeeds.id, plSeeds.name);
                        if (builder != null) {
                            String[] fileNames = res.getStringArray(fileNamesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            builder.shuffleMode = plSeeds.shuffleMode;
                            builder.repeatMode = plSeeds.repeatMode;
                            builder.currentIndex = plSeeds.currentIndex;
                            builder.currentPosition = plSeeds.currentPosition;
                            plFinal = builder.addTracks(fileNames, titles, descriptions, trackTypes).build();
                        }
                    }
                }             
                // Builder cancellation is checked first, so a cancelled build reports
                // CANCELLED_EXPANDING even if build returned a playlist.
                if ((builder!= null) && (builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, plSeedsId);
                } else if (plFinal != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, before it replaces the seed as
                    // current.
                    AudioService.onPlaylistExpanded(plFinal);
                    if (plFinal!= null) {
                        Intent plIntent = new Intent();
                        plIntent.setAction(
                            Audio507744_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        plIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio507744_PlaylistManager.setCurrentPlaylist(plFinal);
                        plIntent.putExtra(
                            Audio507744_PlaylistManager.EXTRA_PLAYLIST_ID, plFinal.id);
                        broadcaster.sendBroadcast(plIntent);
                        }
                    // The save runs after the EXPANDED broadcast. The status then moves on to
                    // SAVING and then SAVED or ERROR_SAVING, and a second broadcast follows.
                    if (saveAfterExpanding)
                        savePlaylist(plFinal, fileName);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, plSeedsId);
                }
            } else if (com.lorvedex.musikdjremix.Audio507744_PlaylistManager.ACTION_SAVE.equals(action)) {
                // With no current playlist, or a null or empty name, savePlaylist reports
                // ERROR_SAVING. Setting SAVING first also keeps onDestroy from cancelling this
                // save's store.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent
                                .getStringExtra(com.lorvedex.musikdjremix.Audio507744_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(Audio507744_PlaylistManager.getCurrentPlaylist(),
                        fileName);
            } else if (com.lorvedex.musikdjremix.Audio507744_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
 
        }
    }

    /**
     * Returns a playlist only when the store loads without being cancelled or failing and its
     * timestamp is recent enough. Every other outcome returns null after setting a status, and
     * read errors are caught here rather than thrown to onHandleIntent.
     */
    private Playlist loadPlaylist(final String fileName, long maxAgeMilliSecs) {
        Playlist pl = null;
        store = new Playlist.PlaylistStore();
        if (store != null) {	
            try {
                // The clock is read before the load, so time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                store.load(this, fileName);
                if (store.isCancelled() || store.isFailed()) {
                    pl = null;
                    // A cancelled load is reported by the caller; a failed one ends here.
                    if (store.isFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // With a maximum of 86,400,000 ms and a stored timestamp of 1,000,000, a clock
                    // reading of 87,500,000 gives an age of 86,500,000, which is over the limit,
                    // so the result is STALE. A negative age, meaning a timestamp ahead of the
                    // clock, is also treated as stale.
                    long age = now - store.timestamp;
                    if ((maxAgeMilliSecs >0) &&
                            ((age < 0)  || (age > maxAgeMilliSecs))){
                        pl = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        pl = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the loaded playlist before onHandleIntent makes it
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(pl);
                    }   
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                pl = null;
            } catch (IOException e) {
                e.printStackTrace();
                pl = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * A null playlist or a null or empty name is rejected with ERROR_SAVING. Otherwise the
     * playlist is wrapped in a new store that replaces the field, so a later cancel or destroy
     * targets this save.
     */
    private void savePlaylist(Playlist pl, final String fileName) {
        if ((pl == null) ||
                (fileName == null) ||
                ("".equals(fileName)) ){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistStore(pl);
            if (store != null) {
                try {
                    store.save(this, fileName);
                    // SAVED is written before the acknowledgement is sent, so a receiver that
                    // calls readStatus on it sees SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    Intent ackIntent = new Intent();
                    ackIntent.setAction(
                            Audio507744_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    ackIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    ackIntent.putExtra(
                        Audio507744_PlaylistManager.EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(ackIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
       
    }

    /**
     * The field is updated first, for the broadcasts. The preference write uses commit, which
     * writes synchronously before returning, so the status is stored before any broadcast that
     * follows.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPref = 
                getSharedPreferences(Audio507744_PlaylistManager.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(Audio507744_PlaylistManager.SP_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when nothing is stored yet. The stored value outlives the service, so the last
     * status written is returned until setStatus runs again.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = 
                context.getSharedPreferences(Audio507744_PlaylistManager.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if ((sharedPref != null) && (sharedPref.contains(Audio507744_PlaylistManager.SP_STATUS))) {      
            String statusName = sharedPref.getString(Audio507744_PlaylistManager.SP_STATUS, 
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * These helpers read the stored status rather than the instance field, so any component with a
     * context can use them without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Action names and broadcast names share this prefix. Extra keys use the separate prefix
     * below.
     */
    private static final String ACTION_PREFIX = "com.lorvedex.musikdjremix.Audio507744.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.lorvedex.musikdjremix.PlaylistManager" + ".";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAMES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACKTYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String SHARED_PREFS_NAME = "com.lorvedex.musikdjremix.Audio507744.PlaylistManager";
    private static final String SP_STATUS = "STATUS";

    /**
     * Every error broadcast carries the current status name, which tells receivers what failed.
     * The file name and playlist id are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errIntent = new Intent();
        errIntent.setAction(
                Audio507744_PlaylistManager.BROADCAST_ERROR);
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errIntent.putExtra(
                Audio507744_PlaylistManager.EXTRA_STATUS, status.name());
        if (fileName != null)
            errIntent.putExtra(
                    Audio507744_PlaylistManager.EXTRA_FILENAME, fileName);
        if (playlistId != null) {
            errIntent.putExtra(
                Audio507744_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errIntent);

        
    }
    /**
     * Returns the prefix that begins every action and broadcast name defined in this class.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Builds an explicit intent aimed at this service. The maximum age of 0 turns off the
     * staleness check, so a load started this way accepts a stored playlist of any age.
     */
    static Intent createLoadIntent(Context ctx, String fileName) {
        final Intent intent = new Intent(com.lorvedex.musikdjremix.Audio507744_PlaylistManager.ACTION_LOAD,
                null, ctx, Audio507744_PlaylistManager.class);
        intent.putExtra(com.lorvedex.musikdjremix.Audio507744_PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(com.lorvedex.musikdjremix.Audio507744_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
                0L);	
        return intent;	
    }
   
}
