/*
 * An IntentService that loads, expands and saves the app's Playlist on its worker thread and
 * reports each outcome through LocalBroadcastManager. LOAD reads a file through a
 * Playlist.PlaylistStore and, if the file is fresh enough, makes it the static currentPlaylist.
 * EXPAND rebuilds currentPlaylist from four string-array resources through a
 * Playlist.PlaylistBuilder and can then save it; SAVE writes currentPlaylist to a file. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static helpers can report progress to other components. CANCEL takes effect in onStartCommand on
 * the main thread, because queued intents wait behind the running one.
 */
package com.lorvedex.musikdjremix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio507720_PlaylistManager extends IntentService
{

    /**
     * This is static, so it outlives each service instance; other classes read and replace it
     * through the accessors below.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only a CANCEL intent sets this, and nothing resets it, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    public Audio507720_PlaylistManager()
    {
        super("Audio507720_PlaylistManager");
        // Only the in-memory status starts as UNKNOWN; the stored preference keeps its old value
        // until setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left alone; only a store that is loading, or saving while the
        // status is something other than SAVING, is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
        {
            loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs before the intent is queued, so it reaches a job already running on the worker
        // thread. The intent is still handed to super and queued, and onHandleIntent later does
        // nothing with it.
        if (intent != null && "com.lorvedex.musikdjremix.Audio507720.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.lorvedex.musikdjremix.Audio507720.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.FILENAME");
                // The maximum age defaults to one day when the extra is absent; createLoadIntent
                // passes 0, which loadPlaylist treats as no age limit.
                long maxAgeMillis = intent.getLongExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                Playlist playlist;
                // A missing or empty file name reports ERROR_LOADING without trying to load
                // anything.
                if (fileName != null && !"".equals(fileName))
                {
                    playlist = loadPlaylist(fileName, maxAgeMillis);
                } else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // This check comes after loading returns, so a cancel during the load throws the
                // result away. loadPlaylist has already notified AudioService by then; only the
                // currentPlaylist update and the loaded broadcast are skipped.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.lorvedex.musikdjremix.Audio507720.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist is replaced only when a load succeeds.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                    return;
                } else
                {
                    // The status tells receivers why loading failed: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.lorvedex.musikdjremix.Audio507720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }
            }
            if ("com.lorvedex.musikdjremix.Audio507720.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever currentPlaylist holds when it runs, for example one set
                // by an earlier LOAD in the queue.
                Playlist source = currentPlaylist;
                if (source != null)
                {
                    String playlistId = source.id;
                    // Each id names a string array resource that is read once the builder exists.
                    int filesResId = intent.getIntExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding;
                    // Saving needs the extra set and a file name that is not empty. A null name
                    // passes this test, but savePlaylist then rejects it and reports ERROR_SAVING.
                    if (!"".equals(fileName) && intent.getBooleanExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                    {
                        saveAfterExpanding = true;
                    } else
                    {
                        saveAfterExpanding = false;
                    }
                    Playlist expanded;
                    // A cancel that arrived before this point skips building entirely.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        expanded = null;
                        return;
                    } else
                    if (source != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The builder is kept in the field so that CANCEL or onDestroy can
                            // cancel it while addTracks runs.
                            expander = new Playlist.PlaylistBuilder(source.id, source.name);
                            if (expander != null)
                            {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
                                // The index, position, repeat mode and shuffle mode are copied so
                                // the expanded playlist continues from where the source was.
                                expander.currentIndex = source.currentIndex;
                                expander.currentPosition = source.currentPosition;
                                expander.repeatMode = source.repeatMode;
                                expander.shuffleMode = source.shuffleMode;
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else
                            {
                                expanded = null;
                            }
                        } else
                        {
                            expanded = null;
                        }
                    } else
                    {
                        expanded = null;
                    }
                    // If the builder was cancelled during the build, neither AudioService nor
                    // currentPlaylist sees the result.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, before currentPlaylist is
                        // replaced by it.
                        com.lorvedex.musikdjremix.AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null)
                        {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.lorvedex.musikdjremix.Audio507720.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expanded;
                            expandedIntent.putExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding)
                        {
                            // The save runs after the PLAYLIST_EXPANDED broadcast, so the stored
                            // status moves on to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expanded, fileName);
                        }
                        return;
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                // Reached only when currentPlaylist was null at the start of EXPAND.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if ("com.lorvedex.musikdjremix.Audio507720.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist or a missing file name
                // ends in an ERROR_SAVING broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.FILENAME"));
                return;
            }
            "com.lorvedex.musikdjremix.Audio507720.PlaylistManager.action.CANCEL".equals(action);
        }
    }

    /**
     * Returns null unless the file loads and is fresh enough. It leaves the status at FRESH,
     * STALE, NOT_FOUND or ERROR_LOADING, or at LOADING if the loader is cancelled.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist playlist;
        playlist = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null)
        {
            try
            {
                // The time is taken before the load, so the file's age is measured from when
                // loading started.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    long age = now - loader.timestamp;
                    // A maximum of 0 or less accepts any age; otherwise the age must lie between 0
                    // and maxAgeMillis, so a timestamp in the future counts as STALE. E.g. with a
                    // one-day maximum, a file written two hours earlier has age 7,200,000 ms,
                    // which is at most 86,400,000, so it is FRESH.
                    if (maxAgeMillis <= 0L || age >= 0L && age <= maxAgeMillis)
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException filenotfoundexception)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to yield NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds a store wrapping this playlist, and onDestroy checks that
            // field.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.lorvedex.musikdjremix.Audio507720.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        // Reached on an invalid playlist or file name, or after an IOException while writing.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously on the calling thread, so once this returns, getStatus in any
     * component of the process sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.lorvedex.musikdjremix.Audio507720.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            android.content.SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * This reads the stored value, so it shows the last status written by any instance, even after
     * the service has stopped. It returns UNKNOWN if nothing was ever stored, and valueOf throws
     * if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.lorvedex.musikdjremix.Audio507720.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
        {
            return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        } else
        {
            return defaultStatus;
        }
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus storedStatus = getStatus(context);
        return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus storedStatus = getStatus(context);
        return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent("com.lorvedex.musikdjremix.Audio507720.PlaylistManager.action.LOAD", null, context, com.lorvedex.musikdjremix.Audio507720_PlaylistManager.class);
        intent.putExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.FILENAME", fileName);
        // A maximum age of 0 makes loadPlaylist accept the file however old it is.
        intent.putExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * The STATUS extra carries the current status, so callers set the status before calling this.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.lorvedex.musikdjremix.Audio507720.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
        {
            intent.putExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.lorvedex.musikdjremix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Action and broadcast names start with this prefix; extra keys use a shorter prefix without
     * the Audio507720 segment.
     */
    public static String getActionPrefix()
    {
        return "com.lorvedex.musikdjremix.Audio507720.PlaylistManager.";
    }

}
