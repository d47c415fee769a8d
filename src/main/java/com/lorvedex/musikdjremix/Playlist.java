/*
 * Holds a track list with its current index, playback position and repeat and shuffle settings,
 * and steps between tracks under the repeat rules. PlaylistBuilder gathers tracks from resource
 * arrays and expands remote folder wildcards by reading the folder's HTML listing for links;
 * build() then copies its fields into a new Playlist. PlaylistStore writes a Playlist as JSON into
 * the app's files folder and reads it back, with a volatile state another thread can set to
 * CANCELLED. Track identity comes from AudioItem.isSameAs, and the position resets whenever the
 * current index changes.
 */
package com.lorvedex.musikdjremix;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks with the current track, its position and the repeat and shuffle
 * modes. Built from a screen's four string-arrays, it can be saved to and loaded from a JSON file.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistLoadMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    private static final Random RANDOM = new Random();

    public String id;
    public String name;
    public String title;
    public String category;
    public String description;
    public String author;
    public String imageUrl;
    /** Asset folder of the tracks, taken from the id ("Audio507720/playlist_…" gives "Audio507720"). */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * May be -1 or out of range, for instance after loading a file, so the readers here check it
     * with isValidIndex or getCurrentTrackIndex.
     */
    public int currentIndex;
    /**
     * Position within the current track. moveTo resets it to 0 whenever the index changes.
     */
    public int currentPosition;

    private final List<AudioItem> items = new ArrayList<AudioItem>();

    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
        // Example: id "a/b/c" gives folder "a/b". An id without a slash, or whose only slash is
        // its first character, leaves folder null.
        int slash = id != null ? id.lastIndexOf('/') : -1;
        folder = slash > 0 ? id.substring(0, slash) : null;
    }

    /**
     * True when a remote entry of the arrays names a folder wildcard, so the tracks must be
     * expanded by a playlist manager before use.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Walks only as far as the shorter array, so extra entries in either are ignored.
        for (int i = 0; i < files.length && i < types.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.REMOTE
                    && isWildcard(files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a service playlist is compared with a new one. Playlists keep no shared
     * state, so there is nothing to bring up to date.
     */
    public static void syncState() {
    }

    private static boolean isWildcard(String file) {
        return file.indexOf('*', file.lastIndexOf('/') + 1) >= 0;
    }

    public int size() {
        return items.size();
    }

    /**
     * Same playlist: the same id (or the same object when there is no id).
     */
    public boolean matches(Playlist other) {
        // Without an id, two distinct playlist objects never match, even with equal tracks.
        return other != null && (other == this || id != null && id.equals(other.id));
    }

    /**
     * The same object, or a matching playlist with the same tracks in the same order and the
     * same current track, so there is nothing to carry over from one to the other.
     */
    public boolean isEquivalentTo(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        return matches(playlist) && hasSameOrder(playlist)
                && getCurrentTrackIndex() == playlist.getCurrentTrackIndex();
    }

    /**
     * The same tracks in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Order matters: the same tracks shuffled differently give false.
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * -1 when there is no current track.
     */
    public int getCurrentTrackIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    /**
     * An invalid index clears the selection. Moving to another track starts it from the beginning.
     */
    public void setCurrentIndex(int index) {
        moveTo(isValidIndex(index) ? index : -1);
    }

    public boolean isCurrentIndex(int index) {
        // Rejects invalid indexes first, so asking about -1 gives false even when there is no
        // current track.
        return isValidIndex(index) && index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The track's cache key, its url; null for an invalid index.
     */
    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null url never matches, not even a track whose url is null.
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Puts the tracks in a random order. The current track stays current at its new index.
     */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, RANDOM);
        if (current != null) {
            // The captured item itself is looked up again, so the same object is found at its new
            // place and the position is kept.
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * Steps back one track. Only ALL_TRACKS wraps from the first track to the last; otherwise the
     * first track stays current. With no current track the first one becomes current.
     */
    public void previous() {
        int index = getCurrentTrackIndex();
        if (items.isEmpty()) {
            return;
        } else if (index > 0) {
            index--;
        } else if (index == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            // Example with three tracks at index 0: ALL_TRACKS moves to 2. OFF or ONE_TRACK falls
            // through to 0, and since the index did not change the position is kept too.
            index = items.size() - 1;
        } else {
            index = 0;
        }
        moveTo(index);
    }

    /**
     * Steps on one track. A manual step always leaves the current track, also under ONE_TRACK,
     * which repeats a track only when it ends by itself. Only ALL_TRACKS wraps from the last
     * track to the first; otherwise the last track stays current.
     */
    public void next(AdvanceReason reason) {
        int index = getCurrentTrackIndex();
        if (items.isEmpty()) {
            return;
        } else if (index + 1 < items.size()) {
            index++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            index = 0;
        }
        moveTo(index);
    }

    private void moveTo(int index) {
        // Only a real change of index resets the position, so re-selecting the current track keeps
        // playing from where it was.
        if (index != currentIndex) {
            currentPosition = 0;
        }
        currentIndex = index;
    }

    /**
     * Collects the tracks and settings of a playlist. The managers call addTracks on their worker
     * thread, where wildcard entries are expanded over HTTP; cancel() may come from any thread.
     */
    public static class PlaylistBuilder {
        public String playlistId;
        public String activityClassName;
        public String title;
        public String category;
        public String description;
        public String author;
        public String imageUrl;
        public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int currentIndex;
        public int currentPosition;

        private final String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private boolean failed;
        /**
         * Set only while fetch() waits on a listing, so cancel() on another thread can disconnect
         * it.
         */
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(Context context) {
            this(null, null);
            // Records the caller's class name; the id and name stay null.
            activityClassName = context.getClass().getName();
        }

        public PlaylistBuilder(String id, String name) {
            this.playlistId = id;
            this.name = name;
        }

        /**
         * Adds the tracks of a screen's four string-arrays.
         */
        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId),
                    resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId),
                    resources.getStringArray(typesResId));
        }

        /**
         * Adds one track per entry. A remote entry with a '*' in its file name stands for every
         * matching file of that folder's listing, fetched here; if the listing cannot be read,
         * build() returns null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            running = true;
            // Stops at the next entry once cancel() is seen. types[i] is read for every file, so
            // types needs at least as many entries as files, while missing titles or descriptions
            // become null.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
                String description = i < descriptions.length ? descriptions[i] : null;
                if (type == AudioItem.TrackType.REMOTE && isWildcard(files[i])) {
                    try {
                        expand(files[i], description);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A listing that fails marks the builder failed, but later entries are
                        // still added; build() returns null anyway.
                        failed = true;
                    }
                } else {
                    items.add(new AudioItem(i < titles.length ? titles[i] : null, description,
                            files[i], type));
                }
            }
            // finished is set even after a cancel, so isPending() is false once addTracks has
            // returned.
            running = false;
            finished = true;
            return this;
        }

        private void expand(String entry, String description) throws IOException {
            String folderUrl = entry.substring(0, entry.lastIndexOf('/') + 1);
            Pattern pattern = globPattern(entry.substring(folderUrl.length()));
            URL base = new URL(folderUrl);
            List<String> seen = new ArrayList<String>();
            // The href value must end right at its closing quote, so links containing '#' or '?'
            // do not match and are skipped.
            Matcher links = Pattern.compile("href\\s*=\\s*[\"']([^\"'#?]+)[\"']",
                    Pattern.CASE_INSENSITIVE).matcher(fetch(base));
            while (links.find() && !cancelled) {
                String url = new URL(base, links.group(1)).toString();
                // Links that resolve outside the folder get an empty name and are dropped. Names
                // are URL-decoded, so "My%20Song.mp3" is tested against the glob as "My Song.mp3".
                String fileName = url.startsWith(folderUrl)
                        ? URLDecoder.decode(url.substring(folderUrl.length()), "UTF-8") : "";
                // A '/' in the decoded name means a subfolder, which is not followed; seen drops a
                // link listed twice on the page.
                if (fileName.length() > 0 && fileName.indexOf('/') < 0
                        && pattern.matcher(fileName).matches() && !seen.contains(url)) {
                    seen.add(url);
                    // The title is the name without its last extension, so "a.b.mp3" gives "a.b".
                    // A name such as ".mp3", with the dot first, is kept whole.
                    int dot = fileName.lastIndexOf('.');
                    items.add(new AudioItem(dot > 0 ? fileName.substring(0, dot) : fileName,
                            description, url, AudioItem.TrackType.REMOTE));
                }
            }
        }

        private String fetch(URL url) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Published before the blocking calls so that cancel() can disconnect it while it
            // waits.
            connection = conn;
            try {
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
                }
                return readText(conn.getInputStream());
            } finally {
                // Cleared before disconnecting, so a later cancel() finds no connection to act on.
                connection = null;
                conn.disconnect();
            }
        }

        private static Pattern globPattern(String glob) {
            StringBuilder regex = new StringBuilder();
            for (String part : glob.split("\\*", -1)) {
                // Every part after the first is preceded by ".*". Pattern.quote("") is not empty,
                // so "*.mp3" still becomes any text followed by a literal ".mp3", and the -1 split
                // limit keeps a trailing '*' as a final ".*".
                if (regex.length() > 0) {
                    regex.append(".*");
                }
                regex.append(Pattern.quote(part));
            }
            return Pattern.compile(regex.toString());
        }

        /**
         * Tracks keep the order of the arrays, whatever the shuffle mode, so indexes stay stable
         * across rebuilds. Null when a wildcard could not be expanded; a cancelled builder still
         * returns the tracks it has, and callers check isCancelled().
         */
        public Playlist build() {
            // A failed expansion discards everything, including tracks from entries that were
            // added without trouble.
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist(playlistId, name);
            playlist.title = title;
            playlist.category = category;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // The list is copied, so later addTracks calls on this builder leave the built
            // playlist alone; the items themselves are shared.
            playlist.items.addAll(items);
            // Not checked against the track count; Playlist readers check it through isValidIndex.
            playlist.currentIndex = currentIndex;
            playlist.currentPosition = currentPosition;
            return playlist;
        }

        /**
         * Stops adding tracks and aborts a listing being fetched.
         */
        public void cancel() {
            cancelled = true;
            // Read once into a local, since fetch() may clear the field at the same time.
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // True only before addTracks has begun and while no cancel has been made.
            return !running && !finished && !cancelled;
        }

        public boolean isRunning() {
            return running && !cancelled;
        }
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in the app's files folder. The file
     * holds the save time, read back into timestamp.
     */
    public static class PlaylistStore {

        public enum LoaderState { LOADING, SAVING, DONE, FAILED, CANCELLED }

        /** Written by other threads to cancel. */
        public volatile LoaderState state;
        public long timestamp;
        private Playlist playlist;

        public PlaylistStore() {
            state = LoaderState.LOADING;
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
            state = LoaderState.SAVING;
        }

        /**
         * A missing file throws FileNotFoundException and a read error IOException; a file that
         * is not a playlist leaves the store failed.
         */
        public void load(Context context, String fileName) throws IOException {
            // A store cancelled before loading does nothing and keeps its playlist null.
            if (isCancelled()) {
                return;
            }
            String text;
            try {
                // readText closes the stream even when reading fails, and the store is marked
                // FAILED before the exception is rethrown.
                text = readText(new FileInputStream(new File(context.getFilesDir(), fileName)));
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
            // A cancel that came during the read stops the load before any parsing.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                // optString gives null both for a missing key and for an explicit JSON null.
                Playlist loaded = new Playlist(optString(json, "id"), optString(json, "name"));
                loaded.title = optString(json, "title");
                loaded.category = optString(json, "category");
                loaded.description = optString(json, "description");
                loaded.author = optString(json, "author");
                loaded.imageUrl = optString(json, "imageUrl");
                // repeatMode, shuffleMode, currentIndex, currentPosition, tracks and timestamp are
                // required. A missing key throws JSONException and an unknown enum name
                // IllegalArgumentException; both end in FAILED with playlist unchanged, since it
                // is assigned only after parsing succeeds.
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.currentIndex = json.getInt("currentIndex");
                loaded.currentPosition = json.getInt("currentPosition");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(optString(track, "title"),
                            optString(track, "description"), optString(track, "url"),
                            AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = optString(track, "artist");
                    item.album = optString(track, "album");
                    item.year = optString(track, "year");
                    loaded.items.add(item);
                }
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                // finish() never replaces CANCELLED, so a load cancelled during parsing keeps that
                // state even though playlist is now set.
                finish(LoaderState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                finish(LoaderState.FAILED);
            }
        }

        public void save(Context context, String fileName) throws IOException {
            if (isCancelled()) {
                return;
            }
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("title", item.title)
                            .put("description", item.description).put("url", item.url)
                            .put("type", item.type.name()).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year));
                }
                // The same time goes into the file and into timestamp, so a later load reads back
                // exactly this value.
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("id", playlist.id)
                        .put("name", playlist.name).put("title", playlist.title)
                        .put("category", playlist.category)
                        .put("description", playlist.description)
                        .put("author", playlist.author).put("imageUrl", playlist.imageUrl)
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.currentIndex)
                        .put("currentPosition", playlist.currentPosition)
                        .put("tracks", tracks).put("timestamp", now);
                FileOutputStream out = new FileOutputStream(
                        new File(context.getFilesDir(), fileName));
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                timestamp = now;
                finish(LoaderState.DONE);
            } catch (IOException | JSONException e) {
                finish(LoaderState.FAILED);
                // JSONException is wrapped so that callers deal only with IOException, and the
                // store is already FAILED.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * The loaded playlist, or null when nothing was loaded.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        private void finish(LoaderState newState) {
            // CANCELLED is final: a cancel set by another thread is never overwritten by the
            // outcome of a load or save already under way.
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        private static String optString(JSONObject json, String key) throws JSONException {
            // Example: {"title": null} and an object without "title" both give null rather than
            // the text "null".
            return json.isNull(key) ? null : json.getString(key);
        }
    }

    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The whole body is decoded as UTF-8, for both saved playlist files and fetched folder
            // listings.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
