/*
 * Tests the info tasks against an in-process HTTP server on a free port: MetadataFetchTask reads
 * listener statistics from a status page, HttpInfoLoader reads ID3 tags from a served file, and
 * AssetInfoTask reads tags from a bundled asset. pages maps each request path to its body, and
 * status sets the code of every response. The AsyncTask executor is replaced, so doInBackground
 * runs during execute, and idling the main looper then delivers the callbacks into results in
 * order.
 */
package com.lorvedex.musikdjremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InfoTasksTest {

    private HttpServer server;
    private final Map<String, byte[]> pages = new HashMap<>();
    /**
     * Shared by every response, so a test sets it before execute.
     */
    private int status = 200;
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url() reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = pages.get(exchange.getRequestURI().getPath());
            // The content length is always the body's length, even on error codes.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // doInBackground runs on the test thread; results still arrive through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Stats objects and errors go into the same list, with errors as "code:response", so both
     * their order and their codes can be checked.
     */
    private MetadataFetchTask statsTask() {
        return new MetadataFetchTask(new MetadataFetchTask.Listener() {
            public void onStreamStats(StreamStats stats) {
                results.add(stats);
            }

            public void onError(String response, int code) {
                results.add(code + ":" + response);
            }
        });
    }

    /**
     * Serves the file at a fixed path and expects exactly one callback; a null TrackInfo still
     * passes the cast.
     */
    private TrackInfo readOverHttp(byte[] file) {
        pages.put("/music/track.mp3", file);
        new HttpInfoLoader(info -> results.add(info)).execute(url("/music/track.mp3"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        return (TrackInfo) results.get(0);
    }

    private static void assertTags(String artist, String album, String year, TrackInfo info) {
        assertEquals(Arrays.asList(artist, album, year), Arrays.asList(info.artist, info.album, info.year));
    }

    @Test
    public void statsAreReadFromTheStatusPageBesideTheStream() {
        // The task is run on /live but the body is served at /7.html, so the status page is
        // expected on the same host. Per the assertion below, the fields read as current 3, status
        // 1, peak 7, max 32, unique 2, bitrate 128, and the rest, commas included, is the song.
        pages.put("/7.html", "<html><body>3,1,7,32,2,128,Artist - Song, Live</body></html>".getBytes(StandardCharsets.UTF_8));

        statsTask().execute(url("/live"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, results.size());
        StreamStats stats = (StreamStats) results.get(0);
        assertEquals(Arrays.asList(1, 3, 2, 7, 32, 128), Arrays.asList(stats.onlineStatus,
                stats.currentListeners, stats.uniqueListeners, stats.peakListeners, stats.maxListeners, stats.bitrate));
        assertEquals("Artist - Song, Live", stats.getCurrentSong());
    }

    @Test
    public void unparsablePageReportsTheStreamUrlAndStillHandsOnEmptyStats() {
        String body = "<html><body>Access denied</body></html>";
        pages.put("/7.html", body.getBytes(StandardCharsets.UTF_8));

        statsTask().execute(url("/live"));
        shadowOf(Looper.getMainLooper()).idle();

        // An unparsable page gives code -1 with the stream URL, and onStreamStats still follows
        // with the shared empty instance, which assertSame checks.
        assertEquals("-1:" + url("/live"), results.get(0));
        assertSame(StreamStats.empty(), results.get(1));
    }

    @Test
    public void errorStatusReportsTheStreamUrlWithCodeMinus3() {
        pages.put("/7.html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
        // A 404 status page should give code -3, again followed by the empty stats.
        status = 404;

        statsTask().execute(url("/live"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("-3:" + url("/live"), results.get(0));
        assertSame(StreamStats.empty(), results.get(1));
    }

    @Test
    public void tagsAreReadFromAShippedAsset() throws Exception {
        new AssetInfoTask(info -> results.add(info))
                .execute(RuntimeEnvironment.getApplication().getAssets().openFd("Audio507720/welcome.mp3"));
        shadowOf(Looper.getMainLooper()).idle();

        assertTags("Lorvedex", "Studio Tones", "2019", (TrackInfo) results.get(0));
    }

    @Test
    public void id3v23TagsAreReadOverHttp() throws Exception {
        // The stub file is read from a path relative to the working directory.
        assertTags("DJ Remix", "Remote Mixes", "2022", readOverHttp(Files.readAllBytes(Paths.get("stubs/music/sunrise.mp3"))));
    }

    @Test
    public void id3v24TagsAreReadOverHttp() throws Exception {
        // Builds a minimal v2.4 tag: "ID3", version 4, revision 0, no flags, a syncsafe size
        // covering only the frames, then the frames and 400 zero bytes after them. The date frame
        // "2001-04-05" is expected to give the year "2001".
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        frames.write(frame("TPE1", "Zoë"));
        frames.write(frame("TALB", "Ünder"));
        frames.write(frame("TDRC", "2001-04-05"));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(new byte[] { 'I', 'D', '3', 4, 0, 0 });
        file.write(syncsafe(frames.size()));
        file.write(frames.toByteArray());
        file.write(new byte[400]);

        assertTags("Zoë", "Ünder", "2001", readOverHttp(file.toByteArray()));
    }

    @Test
    public void id3v1TagIsTheFallback() throws Exception {
        byte[] file = Files.readAllBytes(Paths.get("stubs/music/sunrise.mp3"));
        // A v2 tag is a 10-byte header plus the syncsafe size in bytes 6 to 9, each holding 7
        // bits; for example, 0,0,2,1 gives 2<<7|1 = 257, so 267 bytes. Syncsafe bytes stay below
        // 0x80, so Java's signed bytes do no harm here.
        int v2Size = 10 + (file[6] << 21 | file[7] << 14 | file[8] << 7 | file[9]);

        // Cutting the v2 tag off leaves only the tag at the end of the file, which must give the
        // same artist, album and year.
        assertTags("DJ Remix", "Remote Mixes", "2022", readOverHttp(Arrays.copyOfRange(file, v2Size, file.length)));
    }

    @Test
    public void fileWithoutTagsGivesNull() throws Exception {
        byte[] file = Files.readAllBytes(Paths.get("stubs/music/sunrise.mp3"));
        int v2Size = 10 + (file[6] << 21 | file[7] << 14 | file[8] << 7 | file[9]);

        // Also cutting the last 128 bytes removes that v1 tag too, leaving no tags, so the loader
        // should give null.
        assertNull(readOverHttp(Arrays.copyOfRange(file, v2Size, file.length - 128)));
    }

    private static byte[] syncsafe(int size) {
        // Splits the size into four 7-bit groups, highest first; for example, 300 becomes 0,0,2,44
        // because 300 = 2*128 + 44.
        return new byte[] { (byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f), (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f) };
    }

    /** A v2.4 UTF-8 text frame. */
    private static byte[] frame(String id, String text) throws Exception {
        byte[] value = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(id.getBytes(StandardCharsets.ISO_8859_1));
        // The frame size counts the text plus the one encoding byte; then come two zero flag bytes
        // and encoding 3, which is UTF-8.
        out.write(syncsafe(value.length + 1));
        out.write(new byte[] { 0, 0, 3 });
        out.write(value);
        return out.toByteArray();
    }
}
