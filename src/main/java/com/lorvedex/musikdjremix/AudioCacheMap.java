/*
 * Keeps the metadata for cached audio downloads: per key a CacheItem with file name, status and
 * availability flag, plus an optional size in a separate map. Setters create entries on demand
 * through entry(), while getters never create them and fall back to CacheItem.empty(). writeTo
 * saves a map as JSON and readFrom rebuilds one from such a file. mergeFrom folds a loaded map
 * into this one and may delete superseded files in the background, reporting each delete through
 * deleteCallback.
 */
package com.lorvedex.musikdjremix;

import android.net.Uri;
import android.os.Environment;
import android.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries by key (the track's URL). Downloaded files live in one directory on external
 * storage; an entry stores only its file's name. The maps are read and written by the worker
 * services' threads too, hence the concurrent maps.
 */
public class AudioCacheMap
{
    public interface DeleteCallback
    {
        void onDelete(String key, String path, boolean deleted);
    }

    /**
     * Shared instance built with no delete callback; it starts with no entries.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Both callbacks are optional; each is checked for null before it is called.
     */
    public StatusListener statusCallback;
    public DeleteCallback deleteCallback;

    private final Map<String, CacheItem> entries = new ConcurrentHashMap<>();
    /**
     * Sizes are kept apart from the entries and only for keys that already have an entry; writeTo,
     * readFrom and mergeFrom carry them along.
     */
    private final Map<String, Integer> sizes = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback)
    {
        this.deleteCallback = deleteCallback;
    }

    public String getDirectory()
    {
        // Rebuilt on each call from the current external storage root, e.g.
        // <root>/Android/data/com.lorvedex.musikdjremix/cache/audio.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    /**
     * The path a new download of key is written to: the URL's file name behind the key's hash, so
     * that equal file names from different places do not collide.
     */
    public String getTempPath(String key)
    {
        // getLastPathSegment is null for a URL without path segments, hence the fallback name.
        String name = Uri.parse(key).getLastPathSegment();
        if ((name == null) || (name.length() == 0))
            name = "audio";
        name = Integer.toHexString(key.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), name).getPath();
    }

    /**
     * The path of key's file. A name that is not a key (the screens pass CacheItem.fileName) is
     * taken as a file name in the cache directory. "" when there is no file name.
     */
    public String getFilePath(String key)
    {
        CacheItem item = (key != null) ? entries.get(key) : null;
        // A key whose entry has an empty fileName yields "", not the key used as a name; a null
        // key yields "" too.
        String name = (item != null) ? item.fileName : key;
        if ((name == null) || (name.length() == 0))
            return "";
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Returns the live entry, or CacheItem.empty() for an unknown key.
     */
    public CacheItem getItem(String key)
    {
        CacheItem item = (key != null) ? entries.get(key) : null;
        // The fallback is not added to entries, so asking about an unknown key never starts
        // tracking it.
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key)
    {
        return getItem(key).status;
    }

    /**
     * True when key has an entry with a file name, i.e. something that can be found or deleted on
     * disk.
     */
    public boolean hasEntry(String key)
    {
        return hasFile(getItem(key));
    }

    /**
     * True when the map tracks key at all, whatever its status.
     */
    public boolean isCached(String key)
    {
        // Unlike hasEntry, this is true for an entry created by a status or flag setter alone,
        // even without a file name.
        return (key != null) && entries.containsKey(key);
    }

    public void setFlagged(String key, boolean available)
    {
        // Creates the entry if missing, so flagging an unknown key starts tracking it.
        if (key != null)
            entry(key).available = available;
    }

    /**
     * Sets the status and tells statusCallback when it changed.
     */
    public void setItemStatus(String key, CacheItem.Status status)
    {
        if (key == null)
            return;
        CacheItem item = entry(key);
        // Setting the same status again changes nothing and fires no callback.
        if (item.status != status) {
            item.status = status;
            // Read once into a local so the null check and the call see the same listener.
            StatusListener callback = this.statusCallback;
            if (callback != null)
                callback.onStatusChanged(key, status);
        }
    }

    public void setPath(String key, String path)
    {
        if (key != null)
            entry(key).fileName = (path != null) ? new File(path).getName() : "";
    }

    /**
     * Sets the size of an existing entry; other keys are ignored.
     */
    public void setSize(String key, int size)
    {
        // A size set before any other setter has touched the key is dropped, since isCached is
        // false until an entry exists.
        if (isCached(key))
            sizes.put(key, size);
    }

    /**
     * Takes over the entries of other, which are the newer ones. An entry with a file is not
     * replaced by one without; where both have different files, this map's file is deleted and
     * reported through deleteCallback.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        if ((other == null) || (other == this))
            return;
        for (Map.Entry<String, CacheItem> e : other.entries.entrySet()) {
            String key = e.getKey();
            CacheItem theirs = e.getValue();
            CacheItem mine = entries.get(key);
            // Cases: no local file means theirs is taken; a local file with none in theirs is
            // kept; equal names take theirs and keep the file; different names delete the local
            // file, then take theirs.
            if ((mine != null) && hasFile(mine)) {
                if (!hasFile(theirs))
                    continue;
                if (!mine.fileName.equals(theirs.fileName))
                    deleteFile(key, getFilePath(key));
            }
            entries.put(key, theirs);
            // A size missing in other leaves any existing size for the key in place.
            Integer size = other.sizes.get(key);
            if (size != null)
                sizes.put(key, size);
        }
    }

    private void deleteFile(final String key, final String path)
    {
        // A path that does not exist is skipped without calling deleteCallback.
        if (!new File(path).exists())
            return;
        new DeleteFileTask(new DeleteFileTask.Callback() {
            @Override
            public void onDeleteResult(boolean deleted) {
                // The callback field is read when the delete result arrives, not when the delete
                // starts.
                DeleteCallback callback = AudioCacheMap.this.deleteCallback;
                if (callback != null)
                    callback.onDelete(key, path, deleted);
            }
        }).execute(path);
    }

    private CacheItem entry(String key)
    {
        CacheItem item = entries.get(key);
        if (item == null) {
            // The new item is stored before it is returned, so callers change the stored entry.
            item = new CacheItem();
            entries.put(key, item);
        }
        return item;
    }

    private static boolean hasFile(CacheItem item)
    {
        return (item.fileName != null) && (item.fileName.length() > 0);
    }

    /**
     * Writes the entries as a JSON object keyed by the entries' keys.
     */
    void writeTo(File file) throws IOException, JSONException
    {
        JSONObject json = new JSONObject();
        // Sizes are written only for keys that have an entry.
        for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
            CacheItem item = e.getValue();
            JSONObject entry = new JSONObject();
            entry.put("fileName", item.fileName);
            // The status is stored by enum name, which readFrom turns back into the enum with
            // valueOf.
            entry.put("status", item.status.name());
            entry.put("available", item.available);
            Integer size = sizes.get(e.getKey());
            if (size != null)
                entry.put("size", size.intValue());
            json.put(e.getKey(), entry);
        }
        // AtomicFile replaces the old file only in finishWrite; on an IOException failWrite drops
        // the partial write and the previous contents stay. A JSONException from put happens
        // before startWrite and leaves the file untouched.
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream out = atomicFile.startWrite();
        try {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            atomicFile.finishWrite(out);
        } catch (IOException ex) {
            atomicFile.failWrite(out);
            throw ex;
        }
    }

    static AudioCacheMap readFrom(File file) throws IOException, JSONException
    {
        JSONObject json = new JSONObject(new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8));
        // The loaded map has no callbacks; callers set them if they need them.
        AudioCacheMap cache = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // A value that is not a JSON object makes getJSONObject throw, which fails the whole
            // read.
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.fileName = entry.optString("fileName", "");
            // A missing status defaults to NONE; an unknown name makes valueOf throw
            // IllegalArgumentException and ends the read.
            item.status = CacheItem.Status.valueOf(entry.optString("status", CacheItem.Status.NONE.name()));
            item.available = entry.optBoolean("available", false);
            cache.entries.put(key, item);
            if (entry.has("size"))
                cache.sizes.put(key, entry.getInt("size"));
        }
        return cache;
    }
}
