/*
 * Turns a Playlist, which may be null, into RecyclerView rows and builds each row's long-press
 * menu. The playlist field is the only shared state: getItemCount, onBindViewHolder and
 * addTrackEntries all read it, and setPlaylist replaces it and redraws every row. Each RowHolder
 * passes taps and menu creation back to the adapter, using the adapter position it holds at that
 * moment. The track entries depend on the playlist's current index and playback state and, for
 * downloadable tracks, on the entry in the audio_cache.dat cache that AudioCacheService looks up.
 */
package com.lorvedex.musikdjremix;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with the title and description; the current track's row
 * is activated. A tap goes to the ItemClickListener with the row position. A long press opens the
 * row's context menu: the ContextMenuListener adds the screen's entries, then the adapter adds
 * the playback and cache entries that fit the track. Their group is the action (11-19, handled by
 * the screens' onContextItemSelected) and their item id the track index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives getAdapterPosition(), which is RecyclerView.NO_POSITION (-1) when the row is no
     * longer tied to a data position.
     */
    public interface ItemClickListener {
        void onTrackSelected(int position);
    }

    /**
     * Called before the adapter adds its own entries, with the same position, so a screen's
     * entries are added to the menu first.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * The screens' onContextItemSelected tells actions apart by these group ids alone, so a
     * changed value has to change there as well.
     */
    static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    static final int GROUP_DOWNLOAD = 12;
    static final int GROUP_CANCEL_DOWNLOAD = 13;
    static final int GROUP_PLAY = 14;
    static final int GROUP_SELECT = 15;
    static final int GROUP_PAUSE = 16;
    static final int GROUP_STOP = 17;
    static final int GROUP_RESTART = 18;
    static final int GROUP_DELETE = 19;

    /** The cache file every audio screen switches the cache service to. */
    private static final String CACHE_FILE = "audio_cache.dat";

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * Null reads as an empty list: getItemCount gives 0 and getItem gives null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ContextMenuListener menuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh is needed because the count, every row's text and the activated row can
        // all differ in the new playlist.
        notifyDataSetChanged();
    }

    /** The track at position, or null when there is none. */
    public AudioItem getItem(int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is passed
        // only so the row gets its layout params.
        return new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // Setting null for a missing track clears text left over from the holder's previous row.
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        // Reset on every bind so a recycled row does not keep an old highlight; playlist is
        // non-null here because a null playlist gives a count of 0 and no binds.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    /**
     * Adds the entries that fit the track at position. The current track gets pause and stop while
     * it plays, play (select for a live stream) otherwise; any other track gets play or select.
     * A downloadable track gets cancel while it is queued or downloading, restart and delete once
     * its file is cached, and download (and play) otherwise, when caching is allowed. Restart is
     * also offered on the current track while it plays or is paused.
     */
    void addTrackEntries(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        boolean live = item.type.isLiveStream();
        // Only the current track reports the real playback state; any other track counts as
        // Stopped, so it never gets pause, stop or the restart that depends on playback.
        AudioService.PlaybackState state = playlist.isCurrentIndex(position)
                ? playlist.playbackState : AudioService.PlaybackState.Stopped;
        boolean active = state == AudioService.PlaybackState.Playing
                || state == AudioService.PlaybackState.Paused;

        if (state == AudioService.PlaybackState.Playing) {
            menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
        } else if (live) {
            menu.add(GROUP_SELECT, position, 0, R.string.audio_context_menu_select);
        } else {
            menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
        }
        if (active) {
            menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
        }

        CacheItem cacheItem = null;
        // The cache is consulted only for downloadable, non-live tracks when caching is allowed; a
        // missing cache map still yields a non-null CacheItem, so the cache entries below are
        // still decided.
        if (item.isDownloadable() && !live && CacheSettings.isAllowed()) {
            AudioCacheMap cache = AudioCacheService.lookupCache(CACHE_FILE);
            cacheItem = cache != null ? cache.getItem(item.url) : CacheItem.empty();
        }
        boolean cached = cacheItem != null && cacheItem.available;

        // Worked case: the current non-live track is playing and its cache item is available and
        // neither queued nor downloading, which gives pause, stop, restart and then delete.
        if (!live && (active || cached)) {
            menu.add(GROUP_RESTART, position, 0, R.string.audio_context_menu_restart);
        }
        // Null here means the cache was not consulted, so no download, cancel or delete entry is
        // added.
        if (cacheItem == null) {
            return;
        }
        // A queued or downloading status wins over available, so such a track shows cancel as its
        // only cache entry.
        if (cacheItem.status == CacheItem.Status.QUEUED
                || cacheItem.status == CacheItem.Status.DOWNLOADING) {
            menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
        } else if (cached) {
            menu.add(GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
        } else {
            menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0,
                    R.string.audio_context_menu_download_and_play);
            menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            // Read once so the screen's entries and the track entries are built for the same
            // position.
            int position = getAdapterPosition();
            menuListener.onCreateItemContextMenu(menu, position);
            addTrackEntries(menu, position);
        }
    }
}
