/*
 * Binds a five-track playlist to a PlaylistAdapter in a RecyclerView inside a bare activity, with
 * the test itself acting as the click listener and the context-menu listener. The tests check row
 * text, which row is activated as current, the position reported on click, and which context-menu
 * groups each row offers for its track type, its state in a registered cache and the playback
 * state.
 */
package com.lorvedex.musikdjremix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest implements PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * The types given in setUp are asset, remote, live, remote, remote; the cache test flags index
     * 3 and queues index 4.
     */
    private static final String[] FILES = {"song.mp3", "http://127.0.0.1/a.mp3",
            "http://127.0.0.1/live", "http://127.0.0.1/b.mp3", "http://127.0.0.1/c.mp3"};

    private Activity activity;
    private Playlist playlist;
    private RecyclerView recycler;
    /**
     * Starts at -2 so that no position the adapter could report, -1 included, looks like "nothing
     * selected".
     */
    private int selected = -2;

    @Override
    public void onTrackSelected(int position) {
        selected = position;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Every menu should start with this group-6 entry, with the row position as its item id,
        // which shows the adapter calls this listener and passes the position.
        menu.add(6, position, 0, "Track info");
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        playlist = new Playlist.PlaylistBuilder("id", "name").addTracks(FILES,
                new String[] {"Asset", "Remote", "Live", "Cached", "Queued"},
                new String[] {"d0", "d1", "d2", "d3", "d4"},
                new String[] {"asset", "remote", "live", "remote", "remote"}).build();
        // Index 1 becomes current, so its row should be the only one activated.
        playlist.setCurrentIndex(1);
        recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new PlaylistAdapter(activity, this, this, playlist,
                R.layout.audio_list_row_audio507720));
        activity.setContentView(recycler);
        // Idling lets layout run, so view holders exist for findViewHolderForAdapterPosition.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Removes the cache registered by a test so later tests run without one.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    private View row(int position) {
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Builds a context menu on the row, returns its group ids in menu order and checks that every
     * item's id is the row position.
     */
    private int[] groups(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        int[] groups = new int[menu.size()];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = menu.getItem(i).getGroupId();
            assertEquals(position, menu.getItem(i).getItemId());
        }
        return groups;
    }

    @Test
    public void rowsShowTheTracksAndMarkTheCurrentOne() {
        assertEquals("Remote", ((TextView) row(1).findViewById(R.id.title)).getText().toString());
        assertEquals("d2", ((TextView) row(2).findViewById(R.id.description)).getText().toString());
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());

        row(2).performClick();
        assertEquals(2, selected);
    }

    @Test
    public void contextMenuEntriesFitTheTrack() {
        // With index 3 flagged and index 4 queued, the expected groups are: asset 6,14; plain
        // remote 6,14,11,12; live 6,15; flagged 6,14,18,19; queued 6,14,13.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setFlagged(FILES[3], true);
        cache.setItemStatus(FILES[4], CacheItem.Status.QUEUED);
        AudioCacheService.registerCache("audio_cache.dat", cache);

        assertArrayEquals(new int[] {6, 14}, groups(0));
        assertArrayEquals(new int[] {6, 14, 11, 12}, groups(1));
        assertArrayEquals(new int[] {6, 15}, groups(2));
        assertArrayEquals(new int[] {6, 14, 18, 19}, groups(3));
        assertArrayEquals(new int[] {6, 14, 13}, groups(4));

        // For the current row 1, Playing swaps 14 for 16 and adds 17 and 18; Paused keeps 14 and
        // adds 17 and 18.
        playlist.playbackState = AudioService.PlaybackState.Playing;
        assertArrayEquals(new int[] {6, 16, 17, 18, 11, 12}, groups(1));
        playlist.playbackState = AudioService.PlaybackState.Paused;
        assertArrayEquals(new int[] {6, 14, 17, 18, 11, 12}, groups(1));
    }
}
