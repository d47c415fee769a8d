/*
 * Tests Playlist on its own. It covers building from resource arrays and from plain arrays,
 * expanding a "*.mp3" entry from a folder listing served by a local HTTP server, and saving and
 * loading through PlaylistStore. It also covers moving between tracks under each RepeatMode, and
 * shuffling. Both the builder and the store expose states that the tests read before and after the
 * work: pending, running or cancelled for the builder; saving, loading, failed or cancelled for
 * the store. Each test makes its own playlists, so tests share nothing but files in the
 * application's files directory.
 */
package com.lorvedex.musikdjremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The Robolectric application supplies resources, assets and the files directory.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds count remote tracks whose url also serves as title and description, e.g. count 2
     * gives t0.mp3 and t1.mp3. The id "Screen/list" gives the folder "Screen", as the store test
     * checks.
     */
    private static Playlist remoteList(int count, Playlist.RepeatMode repeatMode) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "http://localhost:8765/music/t" + i + ".mp3";
            types[i] = "remote";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Screen/list", "name");
        builder.repeatMode = repeatMode;
        return builder.addTracks(files, files, files, types).build();
    }

    @Test
    public void buildsScreenPlaylistFromResourcesWithEveryTrackKind() throws Exception {
        // The folder comes from the part of playlistId before the slash, as the folder assertion
        // shows.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.playlistId = "Audio507720/playlist_948264_245788_507720";
        Playlist playlist = builder.addTracks(context, R.array.Audio507720_track_files,
                R.array.Audio507720_track_titles, R.array.Audio507720_track_descriptions,
                R.array.Audio507720_track_types).build();

        assertEquals(3, playlist.size());
        assertEquals("Audio507720", playlist.folder);
        assertEquals(0, playlist.getCurrentTrackIndex());
        AudioItem asset = playlist.getItem(0);
        assertTrue(asset.isAsset());
        assertFalse(asset.isDownloadable() || asset.hasShareableUrl());
        // Opening the asset proves an asset url is relative to the playlist's folder in the app's
        // assets. open throws if that file is missing.
        context.getAssets().open(playlist.folder + "/" + asset.url).close();
        AudioItem remote = playlist.getItem(1);
        assertTrue(remote.isDownloadable() && remote.hasShareableUrl());
        // For a remote track, getTrackUri returns its url unchanged.
        assertEquals(remote.url, playlist.getTrackUri(1));
        AudioItem live = playlist.getItem(2);
        assertTrue(live.type.isLiveStream() && live.hasShareableUrl());
        assertFalse(live.isDownloadable());

        // Of the two screens checked, only the Audio507744 arrays hold an entry that can be
        // expanded. The check reads the types and files arrays by resource id.
        assertFalse(Playlist.isExpandable(context, R.array.Audio507720_track_types,
                R.array.Audio507720_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio507744_track_types,
                R.array.Audio507744_track_files));
    }

    @Test
    public void expandsWildcardEntryFromFolderListing() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/music/", exchange -> {
            // Mixes double- and single-quoted hrefs, an encoded space, a file in a subfolder and
            // an absolute path.
            byte[] body = ("<a href=\"b%20side.mp3\">b</a><a href='notes.txt'>n</a>"
                    + "<a href=\"sub/c.mp3\">c</a><a href=\"/music/a.mp3\">a</a>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String folder = "http://127.0.0.1:" + server.getAddress().getPort() + "/music/";
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio507744/list", "n");
            // A new builder is pending; once build returns it is neither pending, running nor
            // cancelled.
            assertTrue(builder.isPending());
            // The wildcard entry becomes one track per matching file, each keeping the entry's
            // description and type. The live entry follows as given.
            Playlist playlist = builder.addTracks(new String[]{ folder + "*.mp3", folder + "live" },
                    new String[]{ "All", "Live" }, new String[]{ "Mixes", "Stream" },
                    new String[]{ "remote", "live" }).build();
            assertFalse(builder.isPending() || builder.isRunning() || builder.isCancelled());

            assertEquals(3, playlist.size());
            // Only b%20side.mp3 and a.mp3 match: notes.txt fails the pattern and sub/c.mp3 sits in
            // a subfolder. The url keeps the encoding, while the title is the decoded file name
            // without its extension.
            assertEquals(folder + "b%20side.mp3", playlist.getItem(0).url);
            assertEquals("b side", playlist.getItem(0).title);
            assertEquals("Mixes", playlist.getItem(0).description);
            // The absolute href /music/a.mp3 resolves against the server to the same folder url.
            // Listing order is kept, so b side comes before a.
            assertEquals(folder + "a.mp3", playlist.getItem(1).url);
            assertTrue(playlist.getItem(1).isDownloadable());
            assertTrue(playlist.getItem(2).type.isLiveStream());

            Playlist.PlaylistBuilder missing = new Playlist.PlaylistBuilder("x/y", "n");
            // A folder that answers 404 makes build return null, not a playlist missing that
            // entry.
            assertNull(missing.addTracks(new String[]{ folder.replace("music", "none") + "*.mp3" },
                    new String[]{ "t" }, new String[]{ "d" }, new String[]{ "remote" }).build());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cancelledBuilderAddsNothing() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("x/y", "n");
        // Cancelling before addTracks makes the builder add nothing, yet build still returns an
        // empty playlist, not null.
        builder.cancel();
        Playlist playlist = builder.addTracks(new String[]{ "a.mp3" }, new String[]{ "a" },
                new String[]{ "d" }, new String[]{ "asset" }).build();
        assertTrue(builder.isCancelled());
        assertEquals(0, playlist.size());
    }

    @Test
    public void storeSavesAndLoadsPlaylistWithTimestamp() throws Exception {
        // Sets repeat mode, shuffle mode, current index, position and one artist, so the test can
        // check that each survives the save and load.
        Playlist playlist = remoteList(4, Playlist.RepeatMode.ONE_TRACK);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(2);
        playlist.currentPosition = 1234;
        playlist.getItem(1).artist = "Artist";

        long before = System.currentTimeMillis();
        Playlist.PlaylistStore saver = new Playlist.PlaylistStore(playlist);
        // A store made around a playlist starts out saving; one made empty starts out loading.
        assertTrue(saver.isSaving());
        saver.save(context, "test_playlist.json");
        // The timestamp is taken during save, so it lies between the two clock reads.
        assertTrue(saver.timestamp >= before && saver.timestamp <= System.currentTimeMillis());

        Playlist.PlaylistStore loader = new Playlist.PlaylistStore();
        assertTrue(loader.isLoading());
        loader.load(context, "test_playlist.json");
        assertFalse(loader.isLoading() || loader.isFailed() || loader.isCancelled());
        assertEquals(saver.timestamp, loader.timestamp);
        Playlist loaded = loader.getPlaylist(context);
        // An unchanged copy satisfies matches, hasSameOrder and isEquivalentTo. The shuffle test
        // shows that matches alone holds when only the order differs.
        assertTrue(loaded.matches(playlist) && loaded.hasSameOrder(playlist));
        assertTrue(loaded.isEquivalentTo(playlist));
        assertEquals("name", loaded.name);
        assertEquals("Screen", loaded.folder);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(1234, loaded.currentPosition);
        assertEquals("Artist", loaded.getItem(1).artist);
        // A field never set is still null after the round trip.
        assertNull(loaded.getItem(1).album);
    }

    @Test
    public void storeReportsMissingAndBrokenFiles() throws Exception {
        Playlist.PlaylistStore missing = new Playlist.PlaylistStore();
        try {
            // A missing file throws FileNotFoundException and leaves the store failed.
            missing.load(context, "no_such_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(missing.isFailed());
        }

        OutputStream out = new FileOutputStream(new File(context.getFilesDir(), "broken.json"));
        // Truncated JSON: load does not throw but marks the store failed, and getPlaylist then
        // returns null.
        out.write("{\"id\":".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistStore broken = new Playlist.PlaylistStore();
        broken.load(context, "broken.json");
        assertTrue(broken.isFailed());
        assertNull(broken.getPlaylist(context));

        Playlist.PlaylistStore cancelled = new Playlist.PlaylistStore();
        // A store already cancelled returns from loading a missing file without throwing, and
        // stays cancelled.
        cancelled.state = Playlist.PlaylistStore.LoaderState.CANCELLED;
        cancelled.load(context, "no_such_playlist.json");
        assertTrue(cancelled.isCancelled());
    }

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        Playlist off = remoteList(3, Playlist.RepeatMode.OFF);
        // Under OFF, previous at the first track and next at the last track both leave the index
        // where it is.
        off.previous();
        assertEquals(0, off.getCurrentTrackIndex());
        off.setCurrentIndex(2);
        off.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, off.getCurrentTrackIndex());

        Playlist one = remoteList(3, Playlist.RepeatMode.ONE_TRACK);
        one.currentPosition = 5000;
        // Under ONE_TRACK a manual next still moves on, here to 1, and resets the position from
        // 5000 to 0. At the last track it does not wrap.
        one.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, one.getCurrentTrackIndex());
        assertEquals(0, one.currentPosition);
        one.setCurrentIndex(2);
        one.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, one.getCurrentTrackIndex());

        Playlist all = remoteList(3, Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps both ways: previous from 0 gives 2, and next from 2 gives 0.
        all.previous();
        assertEquals(2, all.getCurrentTrackIndex());
        all.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, all.getCurrentTrackIndex());

        // An index outside 0..2 is stored as -1, with no current item, and next from there starts
        // at 0.
        all.setCurrentIndex(7);
        assertEquals(-1, all.getCurrentTrackIndex());
        assertNull(all.getCurrentItem());
        all.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, all.getCurrentTrackIndex());
    }

    @Test
    public void shuffleKeepsTracksAndCurrentTrack() {
        Playlist playlist = remoteList(30, Playlist.RepeatMode.OFF);
        // Built the same way, so original keeps the unshuffled order to compare against.
        Playlist original = remoteList(30, Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(4);
        AudioItem current = playlist.getCurrentItem();

        // With 30 tracks, a shuffle that leaves the order unchanged is vanishingly unlikely, so
        // the hasSameOrder check does not fail by chance.
        playlist.shuffle();

        assertSame(current, playlist.getCurrentItem());
        assertFalse(playlist.hasSameOrder(original));
        assertFalse(playlist.isEquivalentTo(original));
        // matches holds for the same tracks in any order, while isEquivalentTo also needs the same
        // order.
        assertTrue(playlist.matches(original));
        String[] urls = new String[30];
        for (int i = 0; i < 30; i++) {
            urls[i] = playlist.getItem(i).url;
            assertNotEquals(-1, original.indexOfUri(urls[i]));
        }
        // Thirty distinct urls, each found in original, show that shuffle neither dropped nor
        // duplicated a track.
        assertEquals(30, Arrays.stream(urls).distinct().count());
        // The current index follows the current item to its new position.
        assertEquals(playlist.getCurrentTrackIndex(), playlist.indexOf(current));
    }
}
