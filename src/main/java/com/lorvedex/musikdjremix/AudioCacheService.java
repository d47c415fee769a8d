/*
 * Keeps an in-memory map of cached audio entries, keyed by source URI and bound to a named cache
 * file, and runs the work around it: downloads, deletions, saving and loading of cache files. The
 * file and download work is done by separate services (saver, loader, updater, downloader), which
 * report back through local broadcasts. The inner receivers turn those reports into map status
 * changes, which are then broadcast again under this service's own action names. cacheMap and
 * currentFilename are the live state. savingFilename and loadingFilename keep a second save or
 * load of the same name from starting while one is in flight, and pendingDownloads with
 * activeDownloads decide when foreground mode ends. A static registry shares maps by filename, and
 * onCreate must register the receivers before any command can start work whose results come back
 * as broadcasts.
 */
package com.lorvedex.musikdjremix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.lorvedex.musikdjremix.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheLoader
{
    /**
     * Set in onCreate before anything is sent; every broadcast this service sends or receives goes
     * through this in-process manager.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Name of the cache file whose save is in flight, or "" when none. startSaver skips a repeat
     * save of this name, and the saver receiver drops results for any other name.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private String savingFilename;

    /**
     * Name of the cache file whose load is in flight, or "" when none. It plays the same guard
     * role for startLoader and the loader receiver.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private String loadingFilename;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The cache file that cacheMap belongs to, or "" before the first switchToFile. Save and load
     * commands without a filename fall back to it, and downloads carry it so their results can be
     * matched to the right map.
     */
    private String currentFilename = "";

    /**
     * A load waiting for the current save to finish. Any end of that save (SAVED, CANCELLED or
     * ERROR) starts it, and startLoader clears it once it runs.
     */
    private String pendingLoadFilename = "";
    /**
     * Keys of downloads counted as belonging to this service. The set is created lazily and set
     * back to null whenever a receiver removes its last key, so null and empty mean the same
     * thing.
     */
    private Set<String> pendingDownloads;

    private StatusListener listener;

    /**
     * Dirty tracking: lastChangeTime is stamped on every status change and after loads, and
     * lastSaveTime only when a save of savingFilename succeeds; hasUnsavedChanges compares the
     * two.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of started downloads whose outcome has not arrived yet. Each end of an own download
     * decrements it, and on reaching zero the cache is saved if dirty and the service leaves the
     * foreground.
     */
    private int activeDownloads;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Given to every map this service adopts, so a deletion carried out inside the map is reported
     * as a DELETED broadcast, or as an ERROR broadcast carrying the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDelete(String key, String path, boolean deleted) {
            if (deleted)
                AudioCacheService.this.broadcastDeleted(key, path);
            else
                AudioCacheService.this.broadcastErrorFor(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * The live map. The field initializer gives it only the delete callback; onCreate attaches the
     * status callback. switchCache and the loader merge replace it, and onDestroy sets it to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * Attached to the live map so that any item status change both marks the cache dirty and
     * reaches listeners.
     */
    private StatusListener statusCallback = new StatusListener() {

        @Override
        public final void onStatusChanged(String key, Status status) {
            // This timestamp is what makes hasUnsavedChanges true, so every status change leads to
            // a later save.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.lorvedex.musikdjremix.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            // The status travels as its enum constant name, so a receiver can turn it back with
            // Status.valueOf.
            intent.putExtra("com.lorvedex.musikdjremix.extra.STATUS", status.name());
            intent.putExtra("com.lorvedex.musikdjremix.extra.FILE", key);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.listener != null)
                AudioCacheService.this.listener.onStatusChanged(key, status);
        }
    };

    /**
     * Static, so a map registered here outlives the service instance that made it within the
     * process. It is created lazily as a ConcurrentHashMap. Maps are looked up by cache filename,
     * so other components can reach a map when given only a name.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained first, because the receiver registrations below and every later broadcast
        // depend on it.
        this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        this.notificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
        // From API 26 on, notifications need a channel. Its id must match the one used in
        // getNotificationBuilder, and it is low importance, hidden on the lock screen, with no
        // badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY sentinel so this instance never writes into a
        // shared placeholder. The status callback is attached afterwards because the field
        // initializer does not set it.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY))
            cacheMap = new AudioCacheMap(this.deleteCallback);
        cacheMap.statusCallback = this.statusCallback;
        // Each receiver is registered here only when its field is still null; onDestroy
        // unregisters it and sets the field back to null.
        if (downloaderReceiver == null)
        {
            // One filter covers the five downloader result actions; FileDownloaderReceiver
            // branches on the action.
            IntentFilter downloaderFilter = new IntentFilter("com.lorvedex.musikdjremix.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.lorvedex.musikdjremix.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.lorvedex.musikdjremix.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.lorvedex.musikdjremix.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.lorvedex.musikdjremix.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.lorvedex.musikdjremix.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.lorvedex.musikdjremix.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.lorvedex.musikdjremix.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starts with an empty guard so a fresh instance never skips its first save.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.lorvedex.musikdjremix.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.lorvedex.musikdjremix.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.lorvedex.musikdjremix.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.lorvedex.musikdjremix.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Starts with an empty guard so the first load of any name is allowed.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            // Results of the updater, which writes a finished download into a cache file other
            // than the current one.
            IntentFilter updaterFilter = new IntentFilter("com.lorvedex.musikdjremix.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.lorvedex.musikdjremix.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.lorvedex.musikdjremix.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Every start must carry an intent with an action, because getAction is dereferenced.
     * START_NOT_STICKY means the system does not recreate the service with a null intent after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        // START only brings the service up, which runs onCreate and registers the receivers.
        if (action.equals("com.lorvedex.musikdjremix.AudioCache.action.START"))
        {
            // NOOP
        }
        else if (action.equals("com.lorvedex.musikdjremix.AudioCache.action.SAVE_CACHE"))
        {
            // A missing or empty filename falls back to the current file; if both are empty,
            // startSaver later ignores the request.
            String filename = intent.getStringExtra("com.lorvedex.musikdjremix.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0))
                filename = currentFilename;
            // With ONLY_IF_CHANGED set, the save runs only when dirty. For example, lastChangeTime
            // 1000 and lastSaveTime 1200 give false, so the save is skipped.
            if (!intent.getBooleanExtra("com.lorvedex.musikdjremix.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
                saveCache(filename);
        }
        else if (action.equals("com.lorvedex.musikdjremix.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.lorvedex.musikdjremix.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0))
                filename = currentFilename;
            // startLoader ignores an empty name, and also a name whose load is already running.
            startLoader(filename);
        }
        else if (action.equals("com.lorvedex.musikdjremix.AudioCache.action.SET_ITEM"))
        {
            // Not handled
        }
        else if (action.equals("com.lorvedex.musikdjremix.AudioCache.action.DOWNLOAD"))
        {
            // Extras are read as given; startDownload rejects a null or empty URI.
            String fromURI = intent.getStringExtra("com.lorvedex.musikdjremix.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lorvedex.musikdjremix.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lorvedex.musikdjremix.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorvedex.musikdjremix.extra.AUTOPLAY_INTENT");

            startDownload(fromURI, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.lorvedex.musikdjremix.AudioCache.action.DELETE"))
        {
            // DELETE carries the cache key in the same FROM_URI extra that downloads use.
            String fromKey = intent.getStringExtra("com.lorvedex.musikdjremix.extra.FROM_URI");
            deleteFromCache(fromKey);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Saves only when something changed since the last successful save, always to currentFilename.
     * It runs when the last download finishes and on destroy.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(this.currentFilename, this.cacheMap);
        }
    }

    /**
     * Saves without checking for changes; the guards in startSaver still apply.
     */
    private void saveCache(String filename) {
        startSaver(filename, this.cacheMap);
    }

    /**
     * Needs a non-empty name, a map, and no save already in flight for that name. The intent
     * carries only the filename, so the map is published in the static registry first for the
     * saver to find by name.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0) && 
                (cache != null) && (!filename.equals(this.savingFilename))) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            saverIntent.putExtra("com.lorvedex.musikdjremix.extra.FILENAME", filename);
            // Set before the saver starts, so a second request for the same file in the meantime
            // is dropped. The saver receiver clears it when the result arrives.
            this.savingFilename = filename;
            // ContextCompat uses startForegroundService on API 26 and later, and startService
            // below that.
            android.support.v4.content.ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * The outcome comes back to AudioCacheLoaderReceiver, which clears loadingFilename only for
     * results whose name matches it.
     */
    final void startLoader(String filename) {
        if ((filename != null) && (filename.length() > 0) &&
                (!filename.equals(this.loadingFilename))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.lorvedex.musikdjremix.extra.FILENAME", filename);
            this.loadingFilename = filename;
            startService(intent);
            // A load started directly also satisfies a deferred load of the same name, so the
            // saver receiver will not start it a second time.
            if (filename.equals(this.pendingLoadFilename)) {
                this.pendingLoadFilename = "";
            }
        }
    }

    /**
     * Calls with an empty or null name are ignored. A null cache removes the name's entry, and any
     * other value replaces the map registered under that name.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheRegistry == null)
                cacheRegistry = new ConcurrentHashMap<>();
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before anything has been registered, or when the name has no
     * map.
     */
    public static AudioCacheMap lookupCache(String filename) {
        AudioCacheMap cache = null;
        if ((filename != null) && (filename.length() > 0))
            if (cacheRegistry != null)
                cache = cacheRegistry.get(filename);
        return cache;
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE. It does nothing when the
     * name is the current file or is recorded as not found. The filename must be non-null because
     * length is called on it.
     */
    public final void mergeCache(String filename)
    {
        boolean notFound = false;
        if (filename.length() > 0) {
            if (filename.length() > 0) {
                // Reads the flag that markNotFound writes under "notfound_" plus the filename, in
                // the private preferences file named after this service.
                SharedPreferences sharedPrefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sharedPrefs != null)
                    notFound = sharedPrefs.getBoolean("notfound_" + filename, false);
            }
            if ((!notFound) && (!filename.equals(this.currentFilename)))
            {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.lorvedex.musikdjremix.extra.FILENAME", filename);
                // This flag sends the loader result down the merge branch of
                // AudioCacheLoaderReceiver instead of switching the live map.
                loaderIntent.putExtra("com.lorvedex.musikdjremix.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * If no map is registered for filename, the live map (with merge) or an empty one is
     * registered and a load is started. Otherwise the registered map is reused and takes over
     * this service's callbacks.
     */
    private void switchCache(String filename, boolean merge) {
        // A map already registered under the name, for example by an earlier switch or a finished
        // load, takes precedence over creating one.
        AudioCacheMap newCache = lookupCache(filename);
        if (newCache == null) {
            // With merge set and a live map present, that same map object is kept and
            // re-registered under the new name, so its entries carry over; otherwise a fresh map
            // is created.
            if ((!merge) || (this.cacheMap == null))
                this.cacheMap = new AudioCacheMap(this.deleteCallback);
            this.cacheMap.statusCallback = this.statusCallback;
            registerCache(filename, this.cacheMap);
            startLoader(filename);
        } else {
            // The adopted map may have been created elsewhere, so both callbacks are re-pointed at
            // this service before it becomes live.
            newCache.deleteCallback = this.deleteCallback;
            newCache.statusCallback = this.statusCallback;
            // Skips the merge when both are the same object, since a map would otherwise be merged
            // into itself.
            if ((merge) && (this.cacheMap != null) && (newCache != this.cacheMap))
                newCache.mergeFrom(this.cacheMap);
            this.cacheMap = newCache;
        }
        // Set in both branches, so a later LOADED broadcast for this name matches currentFilename
        // in the loader receiver.
        this.currentFilename = filename;
    }

    /**
     * The name must be non-null. An empty name or the current name does nothing. Otherwise the old
     * file's map is kept and saved under its own name before the switch.
     */
    public final void switchToFile(String filename) {
        if (filename.length() > 0) {
            if (this.cacheMap != null) {
                if (filename.equals(this.currentFilename))
                    return;
                // When no file was current yet, entries collected so far are merged into the new
                // file instead of being saved under an empty name.
                if ((this.currentFilename == null) || (this.currentFilename.length() <= 0)) {
                    switchCache(filename, true);
                    return;
                }
                // Registering keeps the old map reachable by name, so switching back to it later
                // reuses it, and so the saver can find it.
                registerCache(this.currentFilename, this.cacheMap);
                saveCache(this.currentFilename);
            }
            // Also reached when there is no live map, in which case switchCache creates a fresh
            // one.
            switchCache(filename, false);
        }
    }

    /**
     * Strictly greater. Both values start at 0, so a new instance reports no changes until the
     * first status change.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * The set ignores duplicates, so repeated DOWNLOADING reports for one key add it only once.
     */
    private void addPendingDownload(String key) {
        if (this.pendingDownloads == null)
            this.pendingDownloads = new android.support.v4.util.ArraySet<>();
        this.pendingDownloads.add(key);
    }

    final boolean isPendingDownload(String key) {
        boolean result = false;

        if ((this.pendingDownloads != null) && (key != null))
            result = this.pendingDownloads.contains(key);
        return result;
    }

    /**
     * Downloads with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String fromURI) {
        return startDownload(fromURI, false, false, null);
    }

    /**
     * Built once and reused so progress updates change the same notification. The channel id
     * matches the one created in onCreate, and it is ongoing and alerts only once.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null)
        {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache");
            this.notificationBuilder.setContentTitle(this.getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Returns true when the key is already pending, when its file is already on disk, or when a
     * download was started. It returns false when there is no map, the key is empty, or
     * CacheSettings.isAllowed is false.
     */
    public final boolean startDownload(String fromKey, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        Notification notification;
        Intent downloaderIntent;
        // An early return for a pending key keeps one key from being downloaded twice and from
        // being counted twice in activeDownloads.
        if (isPendingDownload(fromKey))
            return true;
        // Built up front, with the content text reset; it is only shown when a download actually
        // starts.
        notification = getNotificationBuilder().setContentText("").build();
        if (cacheMap != null) {
            if ((fromKey != null) && (fromKey.length() > 0)) {
                String toPath;
                // When not overwriting and the entry's file exists, the entry is marked READY and
                // ALREADY_IN_CACHE is broadcast with its path. If the file is gone, the code falls
                // through and downloads again.
                if (!overwrite && this.cacheMap.hasEntry(fromKey)) {
                    toPath = this.cacheMap.getFilePath(fromKey);
                    if ((new File(toPath)).exists()) {
                        this.cacheMap.setItemStatus(fromKey, Status.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.lorvedex.musikdjremix.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory("android.intent.category.DEFAULT");
                        intent.putExtra("com.lorvedex.musikdjremix.extra.FROM_URI", fromKey);
                        intent.putExtra("com.lorvedex.musikdjremix.extra.TO_PATH", toPath);
                        this.localBroadcastManager.sendBroadcast(intent);
                        return true;
                    }
                }
                // Status QUEUED goes through statusCallback, so the cache becomes dirty before the
                // download begins.
                if (CacheSettings.isAllowed()) {
                    this.cacheMap.setItemStatus(fromKey, Status.QUEUED);
                    (new File(this.cacheMap.getDirectory())).mkdirs();
                    // The entry's path is set to the temporary path first; the TO_PATH extra below
                    // reads it back from the map through getFilePath.
                    toPath = this.cacheMap.getTempPath(fromKey);
                    this.cacheMap.setPath(fromKey, toPath);
                    downloaderIntent = new Intent(this, FileDownloader.class);
                    downloaderIntent.putExtra("com.lorvedex.musikdjremix.extra.FROM_URI", fromKey);
                    downloaderIntent.putExtra("com.lorvedex.musikdjremix.extra.TO_PATH", this.cacheMap.getFilePath(fromKey));
                    downloaderIntent.putExtra("com.lorvedex.musikdjremix.extra.ACCEPT_HEADER", "audio/*");
                    downloaderIntent.putExtra("com.lorvedex.musikdjremix.extra.AUTOPLAY", autoplay);
                    // The receivers compare this name with currentFilename. If the user switched
                    // files while the download ran, the result is passed to the updater for the
                    // old file instead.
                    downloaderIntent.putExtra("com.lorvedex.musikdjremix.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                    downloaderIntent.putExtra("com.lorvedex.musikdjremix.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloaderIntent.putExtra("com.lorvedex.musikdjremix.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader always receives OVERWRITE false; the overwrite argument only
                    // decides whether the existing-file check above is skipped.
                    downloaderIntent.putExtra("com.lorvedex.musikdjremix.extra.OVERWRITE", false);
                    // Together with the audio Accept header, this tells the downloader to reject a
                    // text/html response.
                    ArrayList<String> badMimeTypes = new ArrayList<String>();
                    badMimeTypes.add("text/html");
                    downloaderIntent.putStringArrayListExtra("com.lorvedex.musikdjremix.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                    // Incremented before the downloader starts; every own DOWNLOADED, CANCELLED or
                    // ERROR result, or updater result, decrements it once.
                    this.activeDownloads++;
                    // The service goes foreground only for a download that starts.
                    startForeground(R.id.audio_download_notification, notification);
                    startService(downloaderIntent);
                    // From here on, isPendingDownload blocks repeat requests for this key until a
                    // result removes it.
                    addPendingDownload(fromKey);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends a cancel only for keys that are QUEUED or DOWNLOADING. The status is not changed here;
     * it becomes CANCELLED when the downloader's CANCELLED broadcast reaches
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(String key) {
        if ((this.cacheMap != null) && (key != null) && (key.length() > 0)) {
            Status status = this.cacheMap.getStatus(key);
            if ((status == Status.QUEUED) || (status == Status.DOWNLOADING)) {
                Intent intent = new Intent("com.lorvedex.musikdjremix.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.lorvedex.musikdjremix.extra.FROM_URI", key);
                intent.putExtra("com.lorvedex.musikdjremix.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.lorvedex.musikdjremix.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true as soon as an allowed entry exists, before the asynchronous delete has
     * finished. The outcome arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteFromCache(final String key) {
        boolean result = false;
        if ((this.cacheMap != null) && (key != null) && (key.length() > 0)
                && CacheSettings.isAllowed() && this.cacheMap.hasEntry(key)) {
            result = true;
            final String filePath = this.cacheMap.getFilePath(key);
            if ((filePath != null) && (filePath.length() > 0)) {
                File file = new File(filePath);
                // An existing file is deleted on a DeleteFileTask. On success the entry is
                // unflagged, set to READY and DELETED is broadcast; on failure an ERROR broadcast
                // carries the path.
                if (file.exists())
                    new DeleteFileTask(new DeleteFileTask.Callback() {
                        @Override
                        public final void onDeleteResult(boolean deleted) {
                            if (deleted) {
                                cacheMap.setFlagged(key, false);
                                cacheMap.setItemStatus(key, Status.READY);
                                broadcastDeleted(key, filePath);
                            } else {
                                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    }).execute(new String[]{filePath});
                else {
                    // A file that is already missing resets the entry at once and sends no DELETED
                    // broadcast.
                    this.cacheMap.setFlagged(key, false);
                    this.cacheMap.setItemStatus(key, Status.READY);
                }
            }
        }
        return result;
    }

    /**
     * After onDestroy sets the map to null, the empty item is returned instead.
     */
    public final CacheItem getCacheItem(String key) {
        if (this.cacheMap != null)
            return this.cacheMap.getItem(key);
        return CacheItem.empty();
    }

    /**
     * The accessors below pass calls through to the live map. With no map they do nothing or
     * return false or "".
     */
    public final boolean isCached(String key) {
        boolean result = false;
        if (this.cacheMap != null)
            result = this.cacheMap.isCached(key);
        return result;
    }

    public final boolean hasCacheEntry(String key) {
        boolean result = false;
        if (this.cacheMap != null)
            result = this.cacheMap.hasEntry(key);
        return result;
    }

    public final void setFlagged(String key, boolean flagged) {
        if (this.cacheMap != null)
            this.cacheMap.setFlagged(key, flagged);
    }

    public final void setSize(String key, int size) {
        if (this.cacheMap != null)
            this.cacheMap.setSize(key, size);
    }

    public final void setItemStatus(String key, Status status) {
        if (this.cacheMap != null)
            this.cacheMap.setItemStatus(key, status);
    }

    public final String getFilePath(String key) {
        if (this.cacheMap != null)
            return this.cacheMap.getFilePath(key);
        return "";
    }

    /**
     * Receivers are unregistered first so no results reach a dying service. The cache is then
     * saved if dirty, which still works because startSaver registers the map statically. Last, the
     * callbacks are detached so a registered map stops calling into this instance.
     */
    @Override
    public void onDestroy()
    {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Clearing the guard before saveCurrentCache lets the final save start even when a
            // save of the same name was still in flight.
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveCurrentCache();
        if (this.cacheMap != null) {
            // A map kept in the static registry would otherwise keep this destroyed service
            // reachable through its callbacks.
            this.cacheMap.statusCallback = null;
            this.cacheMap.deleteCallback = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    /**
     * Returning true asks the system to call onRebind, not onBind, when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Each bind returns a new binder that holds this service, giving clients direct access to the
     * public methods.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * The broadcast helpers below all send local broadcasts in the DEFAULT category; listeners
     * filter on the action name.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.lorvedex.musikdjremix.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorvedex.musikdjremix.extra.FROM_URI", key);
        intent.putExtra("com.lorvedex.musikdjremix.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String cacheFile) {
        Intent intent = new Intent();
        intent.setAction("com.lorvedex.musikdjremix.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorvedex.musikdjremix.extra.FILENAME", cacheFile);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String cacheFile) {
        Intent intent = new Intent();
        intent.setAction("com.lorvedex.musikdjremix.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorvedex.musikdjremix.extra.FILENAME", cacheFile);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.lorvedex.musikdjremix.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorvedex.musikdjremix.extra.FROM_URI", key);
        intent.putExtra("com.lorvedex.musikdjremix.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message, used when there is no key or message
     * to report.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.lorvedex.musikdjremix.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorvedex.musikdjremix.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra receives whatever identifier the caller has; download and delete errors pass
     * the cache key.
     */
    final void broadcastErrorFor(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.lorvedex.musikdjremix.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorvedex.musikdjremix.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.lorvedex.musikdjremix.extra.FILE", file);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Turns downloader results into map updates. A result is applied to the live map when it was
     * started for currentFilename, or when its key is cached in the live map. Downloads for other
     * files are handed on to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.lorvedex.musikdjremix.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was started for the file that is current now; a null or
            // different name gives false.
            boolean current = false;
            if ((filename != null) && (filename.equals(AudioCacheService.this.currentFilename)))
                current = true;
            String fromKey, toPath;
            // Marks the entry DOWNLOADING and adds the key to the pending set, so a download this
            // instance did not start is still counted as its own when it ends. The broadcast is
            // then repeated under this service's action.
            if ("com.lorvedex.musikdjremix.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromKey = intent.getStringExtra("com.lorvedex.musikdjremix.extra.FROM_URI");
                if ((fromKey != null) && (fromKey.length() > 0) &&
                        ((current == true) || (AudioCacheService.this.cacheMap.isCached(fromKey))))
                {
                    toPath = intent.getStringExtra("com.lorvedex.musikdjremix.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setItemStatus(fromKey, Status.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(fromKey);
                    Intent cacheBroadcast = new Intent();
                    cacheBroadcast.setAction("com.lorvedex.musikdjremix.AudioCache.broadcast.DOWNLOADING");
                    cacheBroadcast.addCategory("android.intent.category.DEFAULT");
                    cacheBroadcast.putExtra("com.lorvedex.musikdjremix.extra.FROM_URI", fromKey);
                    cacheBroadcast.putExtra("com.lorvedex.musikdjremix.extra.TO_PATH", toPath);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(cacheBroadcast);
                }
            }
            // Flags the entry, marks it DOWNLOADED, and, when requested, fires the autoplay
            // intent; a cancelled PendingIntent is ignored.
            if ("com.lorvedex.musikdjremix.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromKey = intent.getStringExtra("com.lorvedex.musikdjremix.extra.FROM_URI");
                if ((fromKey != null) && (fromKey.length() > 0)) {
                    if ((current == true) || (AudioCacheService.this.cacheMap.isCached(fromKey)))
                    {
                        toPath = intent.getStringExtra("com.lorvedex.musikdjremix.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setFlagged(fromKey, true);
                        AudioCacheService.this.cacheMap.setItemStatus(fromKey, Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.lorvedex.musikdjremix.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.lorvedex.musikdjremix.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null)
                                try
                            {
                                autoPlayIntent.send();
                            }catch(PendingIntent.CanceledException ignore) {
                            }
                        }
                        // Computed before the key is removed below; with the order reversed,
                        // isPendingDownload would already return false.
                        boolean ownDownload = (current == true) || (AudioCacheService.this.isPendingDownload(fromKey));
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromKey);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }
                        // DOWNLOADED is broadcast for every matching result; only own downloads
                        // change the counter below.
                        AudioCacheService.this.broadcastDownloaded(fromKey, toPath);
                        if (ownDownload) {
                            AudioCacheService.this.activeDownloads--;
                            // When the last download ends, the count is clamped at 0, the cache is
                            // saved if dirty, and stopForeground(true) also removes the progress
                            // notification.
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // A result for another file whose key is also cached in the live map runs both
                    // branches: the live map is updated and the updater is started as well.
                    if (current == false) {
                        // Download belongs to another cache file: let the updater store it there
                        toPath = intent.getStringExtra("com.lorvedex.musikdjremix.extra.TO_PATH");
                        // All three values must be non-empty. All downloader extras, including the
                        // autoplay ones, are copied first, and filename, key and path are then
                        // set. The updater's result comes back to AudioCacheUpdaterReceiver.
                        if ((filename != null) && (!filename.isEmpty()) &&
                                (fromKey != null) && (!fromKey.isEmpty()) &&
                                (toPath != null) && (!toPath.isEmpty()))
                        {
                            Intent updaterIntent = new Intent("com.lorvedex.musikdjremix.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.lorvedex.musikdjremix.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.lorvedex.musikdjremix.extra.KEY", fromKey);
                            updaterIntent.putExtra("com.lorvedex.musikdjremix.extra.PATH", toPath);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.lorvedex.musikdjremix.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // Progress for downloads that do not concern the live map is ignored before any
                // notification work.
                fromKey = intent.getStringExtra("com.lorvedex.musikdjremix.extra.FROM_URI");
                if ((fromKey == null) || (fromKey.length() <= 0) ||
                        (current != true && !AudioCacheService.this.cacheMap.isCached(fromKey)))
                    return;
                long progressBytes = intent.getLongExtra("com.lorvedex.musikdjremix.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.lorvedex.musikdjremix.extra.TOTAL_BYTES", 0);
                toPath = intent.getStringExtra("com.lorvedex.musikdjremix.extra.TO_PATH");

                String msg = "";
                if (toPath != null) {
                    // The label is the text after the last character 47 in the path, or else after
                    // the last character 92; with neither present, the whole path is used.
                    int pos = toPath.lastIndexOf(47);
                    if (pos < 0)
                        pos = toPath.lastIndexOf(92);
                    if (pos >= 0)
                        msg = toPath.substring(pos + 1);
                    else
                        msg = toPath;
                }
                // Byte counts are cast to int for setProgress, which keeps only their low 32 bits,
                // so they are exact only below 2^31 bytes.
                Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(msg).setProgress((int)totalBytes, (int)progressBytes, false).build();
                // Uses the same id as startForeground, so this replaces the foreground
                // notification instead of adding another one.
                AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
            } else if ("com.lorvedex.musikdjremix.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Marks the entry CANCELLED and, for own downloads, releases the pending key and
                // counter exactly as a finished download does.
                fromKey = intent.getStringExtra("com.lorvedex.musikdjremix.extra.FROM_URI");
                if ((fromKey != null) &&
                        (fromKey.length() > 0) &&
                        ((current == true) || (AudioCacheService.this.cacheMap.isCached(fromKey)))) {
                    AudioCacheService.this.cacheMap.setItemStatus(fromKey, Status.CANCELLED);
                    boolean ownDownload = (current == true) || (AudioCacheService.this.isPendingDownload(fromKey));
                    if (ownDownload) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromKey);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.lorvedex.musikdjremix.FileDownloader.broadcast.ERROR".equals(action)) {
                fromKey = intent.getStringExtra("com.lorvedex.musikdjremix.extra.FROM_URI");
                if ((fromKey != null) && (fromKey.length() > 0) &&
                        ((current == true) || (AudioCacheService.this.cacheMap.isCached(fromKey)))) {
                    AudioCacheService.this.cacheMap.setItemStatus(fromKey, Status.ERROR);
                    // With a non-empty message, the error is broadcast for the key; otherwise the
                    // generic error without a file is sent.
                    String errorMessage = intent.getStringExtra("com.lorvedex.musikdjremix.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        AudioCacheService.this.broadcastErrorFor(fromKey, errorMessage);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    boolean ownDownload = (current == true) || (AudioCacheService.this.isPendingDownload(fromKey));
                    if (ownDownload) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromKey);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the end of a save. Results are honoured only for the name in savingFilename, so
     * reports from an older save are dropped. Each outcome clears the guard and starts any
     * deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.lorvedex.musikdjremix.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.lorvedex.musikdjremix.extra.FILENAME");
                if ((cacheFile == null) || (!cacheFile.equals(AudioCacheService.this.savingFilename)))
                    return;
                // Marks the cache clean. For example, a change at 5000 and a save at 5200 mean no
                // changes, until a status change at 5300 makes it dirty again.
                AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                Intent cacheBroadcast = new Intent();
                cacheBroadcast.setAction("com.lorvedex.musikdjremix.AudioCache.broadcast.SAVED");
                cacheBroadcast.addCategory("android.intent.category.DEFAULT");
                cacheBroadcast.putExtra("com.lorvedex.musikdjremix.extra.FILENAME", cacheFile);
                AudioCacheService.this.localBroadcastManager.sendBroadcast(cacheBroadcast);
                AudioCacheService.this.savingFilename = "";
                // The deferred load is started only after the save ends, so the file is not read
                // while it is being written.
                if ((AudioCacheService.this.pendingLoadFilename != null) && (AudioCacheService.this.pendingLoadFilename.length() > 0)) {
                    AudioCacheService.this.startLoader(AudioCacheService.this.pendingLoadFilename);
                    AudioCacheService.this.pendingLoadFilename = "";
                }
            } else if ("com.lorvedex.musikdjremix.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.lorvedex.musikdjremix.extra.FILENAME");
                if ((cacheFile == null) || (!cacheFile.equals(AudioCacheService.this.savingFilename)))
                    return;
                AudioCacheService.this.broadcastCancelled(cacheFile);
                AudioCacheService.this.savingFilename = "";
                if ((AudioCacheService.this.pendingLoadFilename != null) && (AudioCacheService.this.pendingLoadFilename.length() > 0)) {
                    AudioCacheService.this.startLoader(AudioCacheService.this.pendingLoadFilename);
                    AudioCacheService.this.pendingLoadFilename = "";
                }
            } else if ("com.lorvedex.musikdjremix.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFile = intent.getStringExtra("com.lorvedex.musikdjremix.extra.FILENAME");
                if ((cacheFile == null) || (!cacheFile.equals(AudioCacheService.this.savingFilename)))
                    return;
                AudioCacheService.this.broadcastError();
                AudioCacheService.this.savingFilename = "";
                if ((AudioCacheService.this.pendingLoadFilename != null) && (AudioCacheService.this.pendingLoadFilename.length() > 0)) {
                    AudioCacheService.this.startLoader(AudioCacheService.this.pendingLoadFilename);
                    AudioCacheService.this.pendingLoadFilename = "";
                }
            }
        }
    }

    /**
     * Handles loader results. Normal loads finish only for the current file. Merge loads fold
     * another file's map together with the live one and retire that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.lorvedex.musikdjremix.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.lorvedex.musikdjremix.extra.FILENAME");
                if ((cacheFile != null) && (cacheFile.length() > 0)) {
                    // A LOADED report that is neither a merge nor for the current file is ignored.
                    boolean merge = intent.getBooleanExtra("com.lorvedex.musikdjremix.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        if ((cacheFile != null) && (cacheFile.length() > 0) && (!cacheFile.equals(AudioCacheService.this.currentFilename)))
                        {
                            // Merging needs a map registered under the merged file's name; if
                            // there is none, nothing changes.
                            AudioCacheMap otherCache = AudioCacheService.lookupCache(cacheFile);
                            if (otherCache != null) {
                                otherCache.deleteCallback = AudioCacheService.this.deleteCallback;
                                otherCache.statusCallback = AudioCacheService.this.statusCallback;
                                // The live entries are merged into the loaded map, which then
                                // becomes the live map and is registered under the current name.
                                // registerCache ignores an empty current name.
                                if ((otherCache != AudioCacheService.this.cacheMap) && (AudioCacheService.this.cacheMap != null)) {
                                    otherCache.mergeFrom(AudioCacheService.this.cacheMap);
                                }
                                AudioCacheService.this.cacheMap = otherCache;
                                AudioCacheService.registerCache(AudioCacheService.this.currentFilename, AudioCacheService.this.cacheMap);
                                // The merged cache file is no longer needed
                                File mergedFile = AudioCacheService.this.getFileStreamPath(cacheFile);
                                // The retired file is deleted asynchronously and the result is
                                // ignored. Marking it not found keeps mergeCache from asking for
                                // it again.
                                final String path = mergedFile.getAbsolutePath();
                                if (mergedFile.exists())
                                    new DeleteFileTask(new DeleteFileTask.Callback() {
                                        @Override
                                        public final void onDeleteResult(boolean deleted) {}
                                    }).execute(new String[]{path});
                                AudioCacheService.markNotFound(AudioCacheService.this, cacheFile);
                                if ((cacheFile != null) && (cacheFile.length() > 0) && (AudioCacheService.cacheRegistry != null))
                                    AudioCacheService.cacheRegistry.remove(cacheFile);
                                // Stamping marks the merged map dirty so the next save writes the
                                // combined result to the current file.
                                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                                AudioCacheService.this.broadcastLoaded(cacheFile);
                            }
                        }
                    } else if (cacheFile.equals(AudioCacheService.this.currentFilename)) {
                        // switchCache with merge finds the map registered under this name and
                        // merges the live entries into it, then clears both the deferred-load and
                        // load guards.
                        AudioCacheService.this.switchCache(cacheFile, true);
                        if (cacheFile.equals(AudioCacheService.this.pendingLoadFilename))
                            AudioCacheService.this.pendingLoadFilename = "";
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(cacheFile);
                        AudioCacheService.this.loadingFilename = "";
                    }

                }

            } else if ("com.lorvedex.musikdjremix.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // A cancellation is reported only for the load in flight, and it frees the guard
                // so the name can be loaded again.
                String cacheFile = intent.getStringExtra("com.lorvedex.musikdjremix.extra.FILENAME");
                if ((cacheFile != null) && (cacheFile.equals(AudioCacheService.this.loadingFilename))) {
                    AudioCacheService.this.broadcastCancelled(cacheFile);
                    AudioCacheService.this.loadingFilename = "";
                }

            } else if ("com.lorvedex.musikdjremix.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheFile = intent.getStringExtra("com.lorvedex.musikdjremix.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.lorvedex.musikdjremix.extra.MERGE_AND_DELETE", false);
                // A missing merge source is only recorded, without an error. A missing regular
                // load of the name in flight reports the generic error and frees the guard.
                if (merge)
                    AudioCacheService.markNotFound(AudioCacheService.this, cacheFile);
                else if ((cacheFile != null) && (cacheFile.equals(AudioCacheService.this.loadingFilename))) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }

            } else if ("com.lorvedex.musikdjremix.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFile = intent.getStringExtra("com.lorvedex.musikdjremix.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.lorvedex.musikdjremix.extra.MERGE_AND_DELETE", false);
                // Failed merges are silent. Only the load in flight reports an error and frees its
                // guard.
                if (!merge)
                    if ((cacheFile != null) && (cacheFile.equals(AudioCacheService.this.loadingFilename))) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFilename = "";
                    }
            }
        }
    }

    /**
     * A null or empty name is ignored. apply writes the flag asynchronously; mergeCache reads it
     * under the same preferences file and key.
     */
    private static void markNotFound(Context context, String cacheFile)
    {
        if ((cacheFile != null) && (cacheFile.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + cacheFile, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles results of the updater, which stores a download in another cache file. A key still
     * pending here releases its counter slot once; if FileDownloaderReceiver already released it,
     * isPendingDownload is false, so the count is not decremented twice.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.lorvedex.musikdjremix.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.lorvedex.musikdjremix.extra.KEY");
                if ((key != null) && (key.length() > 0))
                {
                    String path = intent.getStringExtra("com.lorvedex.musikdjremix.extra.PATH");
                    // The updater's intent holds the extras copied from the downloader result, so
                    // the autoplay flag and intent set in startDownload arrive here.
                    if (intent.getBooleanExtra("com.lorvedex.musikdjremix.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.lorvedex.musikdjremix.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in either branch; only a pending key also releases
                    // the pending set entry and the download count.
                    boolean wasPendingDownload = AudioCacheService.this.isPendingDownload(key);
                    if (wasPendingDownload)
                    {
                        if (AudioCacheService.this.pendingDownloads != null)
                        {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.activeDownloads -= 1;
                        if (AudioCacheService.this.activeDownloads <= 0)
                        {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    else
                    {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.lorvedex.musikdjremix.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // Cancellation only releases the bookkeeping for a pending key and sends no
                // broadcast.
                String key = intent.getStringExtra("com.lorvedex.musikdjremix.extra.KEY");
                if ((key != null) && (key.length() > 0) &&
                        (AudioCacheService.this.isPendingDownload(key)))
                {
                    if (AudioCacheService.this.pendingDownloads != null)
                    {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty())
                            AudioCacheService.this.pendingDownloads = null;
                    }
                    AudioCacheService.this.activeDownloads -= 1;
                    if (AudioCacheService.this.activeDownloads <= 0)
                    {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveCurrentCache();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
            else if ("com.lorvedex.musikdjremix.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                // Errors are handled like cancellation: a pending key releases its slot, and no
                // error broadcast is sent.
                String key = intent.getStringExtra("com.lorvedex.musikdjremix.extra.KEY");
                if ((key != null) && (key.length() > 0) &&
                        (AudioCacheService.this.isPendingDownload(key)))
                {
                    if (AudioCacheService.this.pendingDownloads != null)
                    {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty())
                            AudioCacheService.this.pendingDownloads = null;
                    }
                    AudioCacheService.this.activeDownloads -= 1;
                    if (AudioCacheService.this.activeDownloads <= 0)
                    {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveCurrentCache();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }
}
