/*
 * StreamServer: a local stand-in for the internet servers the playlists point at (not part of the
 * app). It serves the mp3 files of a folder at /music/<name>, a folder listing at /music/ (what
 * wildcard playlist entries expand against), a live stream at /live that loops the files, paced at
 * their bitrate, and the stream's Shoutcast v1 status page /7.html, computed from its own live
 * connections and the file it is sending.
 *
 * Run: java stubs/StreamServer.java [port] [musicDir] [maxListeners]   (8765, stubs/music, 32)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class StreamServer {

    /** One connected /live listener: its address and the chunks waiting to be sent to it. */
    static final class Listener {
        final InetAddress address;
        final BlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(50);

        Listener(InetAddress address) {
            this.address = address;
        }
    }

    static final int[] MPEG1_L3 = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };
    static final int[] MPEG2_L3 = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 };

    final File musicDir;
    final int maxListeners;
    final List<Listener> listeners = new CopyOnWriteArrayList<>();
    volatile int peakListeners;
    volatile String currentSong = "";
    volatile int currentBitrate;

    StreamServer(File musicDir, int maxListeners) {
        this.musicDir = musicDir;
        this.maxListeners = maxListeners;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File dir = new File(args.length > 1 ? args[1] : "stubs/music");
        int max = args.length > 2 ? Integer.parseInt(args[2]) : 32;
        StreamServer stand = new StreamServer(dir, max);

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/music/", stand::serveMusic);
        server.createContext("/live", stand::serveLive);
        server.createContext("/7.html", stand::serveStatus);
        server.setExecutor(Executors.newCachedThreadPool());
        Thread broadcaster = new Thread(stand::broadcast, "broadcaster");
        broadcaster.setDaemon(true);
        broadcaster.start();
        server.start();
        System.out.println("StreamServer on http://localhost:" + server.getAddress().getPort()
                + "/ serving " + dir.getAbsolutePath());
    }

    File[] mp3Files() {
        File[] files = musicDir.listFiles((d, name) -> name.toLowerCase().endsWith(".mp3"));
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    void serveMusic(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/music/".length());
        if (name.isEmpty()) {
            StringBuilder html = new StringBuilder("<html><body><h1>Index of /music/</h1>\n");
            for (File file : mp3Files()) {
                html.append("<a href=\"").append(file.getName()).append("\">")
                        .append(file.getName()).append("</a><br>\n");
            }
            send(exchange, 200, "text/html", html.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = new File(musicDir, name);
        if (name.contains("/") || !file.isFile()) {
            send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "audio/mpeg", Files.readAllBytes(file.toPath()));
    }

    /**
     * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle"
     */
    void serveStatus(HttpExchange exchange) throws IOException {
        Set<InetAddress> unique = new HashSet<>();
        for (Listener listener : listeners) {
            unique.add(listener.address);
        }
        // The second field is 1 whenever the music folder holds an mp3 file. In a real Shoutcast
        // v1 server, streamstatus reports whether a source is connected.
        String line = listeners.size() + "," + (mp3Files().length > 0 ? 1 : 0) + "," + peakListeners + ","
                + maxListeners + "," + unique.size() + "," + currentBitrate + "," + currentSong;
        send(exchange, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    void serveLive(HttpExchange exchange) throws IOException {
        if (mp3Files().length == 0 || listeners.size() >= maxListeners) {
            send(exchange, 503, "text/html", "<html><body>Stream unavailable</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Listener listener = new Listener(exchange.getRemoteAddress().getAddress());
        listeners.add(listener);
        peakListeners = Math.max(peakListeners, listeners.size());
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", "StreamServer stand-in");
        // Request headers are never read, so a client that sends Icy-MetaData: 1 still gets plain
        // audio with no icy-metaint header. A real Shoutcast server would interleave title
        // metadata blocks into the stream.
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                byte[] chunk = listener.queue.poll(5, TimeUnit.SECONDS);
                if (chunk != null) {
                    out.write(chunk);
                    out.flush();
                }
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        } finally {
            listeners.remove(listener);
            exchange.close();
        }
    }

    /**
     * Sends the files one after another, without their tags, to every listener in tenth-second
     * chunks sized by each file's bitrate.
     */
    void broadcast() {
        while (true) {
            File[] files = mp3Files();
            if (files.length == 0) {
                currentSong = "";
                currentBitrate = 0;
                sleep(1000);
            }
            for (File file : files) {
                byte[] audio;
                try {
                    audio = Files.readAllBytes(file.toPath());
                } catch (IOException e) {
                    continue;
                }
                int start = audio.length >= 10 && audio[0] == 'I' && audio[1] == 'D' && audio[2] == '3'
                        ? 10 + ((audio[6] & 0x7f) << 21 | (audio[7] & 0x7f) << 14 | (audio[8] & 0x7f) << 7 | (audio[9] & 0x7f))
                        : 0;
                int end = audio.length >= 128 && audio[audio.length - 128] == 'T' && audio[audio.length - 127] == 'A'
                        && audio[audio.length - 126] == 'G' ? audio.length - 128 : audio.length;
                currentBitrate = bitrate(audio, start);
                currentSong = file.getName().replaceFirst("(?i)\\.mp3$", "");
                int chunkSize = Math.max(1, currentBitrate * 1000 / 8 / 10);
                long next = System.nanoTime();
                for (int pos = start; pos < end; pos += chunkSize) {
                    byte[] chunk = Arrays.copyOfRange(audio, pos, Math.min(end, pos + chunkSize));
                    for (Listener listener : listeners) {
                        listener.queue.offer(chunk);
                    }
                    next += 100_000_000L;
                    sleep((next - System.nanoTime()) / 1_000_000L);
                }
            }
        }
    }

    /** Bitrate in kbit/s of the first MPEG layer III frame at or after from; 128 if none is found. */
    static int bitrate(byte[] audio, int from) {
        for (int i = from; i + 2 < audio.length; i++) {
            if ((audio[i] & 0xff) == 0xff && (audio[i + 1] & 0xe6) == 0xe2) {
                int index = (audio[i + 2] & 0xf0) >> 4;
                if (index > 0 && index < 15) {
                    return ((audio[i + 1] & 0x08) != 0 ? MPEG1_L3 : MPEG2_L3)[index];
                }
            }
        }
        return 128;
    }

    static void sleep(long millis) {
        try {
            if (millis > 0) {
                Thread.sleep(millis);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
