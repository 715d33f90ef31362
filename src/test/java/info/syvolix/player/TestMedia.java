/*
 * Supplies test media and a local HTTP server. clip and centreTone run ffmpeg once per output name
 * and reuse the file in the temp folder afterwards, so changing their arguments needs a new name.
 * until and await poll a condition in 50 ms steps, 400 steps at most. An instance serves byte
 * arrays at fixed paths, can force a status per path, honours single byte ranges and records every
 * request's headers; close stops the server.
 */
package info.syvolix.player;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Test media: H.264+AAC clips made by ffmpeg, and an HTTP server on 127.0.0.1 with Range and chosen error statuses. */
final class TestMedia implements AutoCloseable {
    /** A clip of the given seconds and frame rate, made once into the temp folder. */
    static File clip(String name, int seconds, int fps) throws Exception {
        // The name holds seconds and fps, so clips of different length or rate never share a
        // cached file; -g equal to fps gives one keyframe per second.
        return ffmpeg("syvolix-" + seconds + "s" + fps + "-" + name, "-f", "lavfi", "-i", "testsrc=size=160x90:rate=" + fps,
                "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=48000", "-t", String.valueOf(seconds), "-c:v", "libx264",
                "-profile:v", "baseline", "-pix_fmt", "yuv420p", "-g", String.valueOf(fps), "-c:a", "aac", "-ac", "2",
                "-movflags", "+faststart");
    }

    /** A 5.1 PCM WAV whose centre channel alone carries a 1 kHz tone at about −18 dBFS. */
    static File centreTone(int seconds) throws Exception {
        return ffmpeg("syvolix-" + seconds + "s-centre.wav", "-f", "lavfi", "-i", "sine=frequency=1000:sample_rate=48000",
                "-t", String.valueOf(seconds), "-af", "pan=5.1|FC=c0", "-c:a", "pcm_s16le");
    }

    private static File ffmpeg(String name, String... arguments) throws Exception {
        File file = new File(System.getProperty("java.io.tmpdir"), name);
        // length() is 0 for a missing file, so only an absent or empty file triggers encoding.
        if (file.length() > 0) return file;
        List<String> command = new java.util.ArrayList<>(List.of("ffmpeg", "-y", "-v", "error"));
        command.addAll(List.of(arguments));
        command.add(file.getPath());
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) throw new IOException("ffmpeg failed");
        return file;
    }

    /** Lets the clock run in 50 ms steps until the condition holds, for at most 20 s. */
    static void until(java.util.function.BooleanSupplier condition) {
        // Unlike await, this never fails: after 400 steps it returns whether or not the condition
        // holds.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) RemoteControl.waitFor(50);
    }

    /** Runs the remote's waits until the condition holds, then fails with the screen if it does not. */
    static void await(RemoteControl remote, java.util.function.BooleanSupplier done) throws Exception {
        // After the loop, done is evaluated again, and the remote's screen text becomes the
        // failure message.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) remote.command("wait 50");
        org.junit.Assert.assertTrue(remote.screen(), done.getAsBoolean());
    }

    /** Waits until main plays, then returns it. */
    static Main playing(Main main) {
        // player is checked for null first because it may not exist yet when polling starts.
        until(() -> main.player != null && main.player.isPlaying());
        return main;
    }

    final HttpServer server;
    /**
     * These are concurrent collections because the handler runs on the server's thread while the
     * test thread fills the maps and reads requests.
     */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    final List<Map<String, List<String>>> requests = new CopyOnWriteArrayList<>();

    TestMedia() throws IOException {
        // Port 0 binds a free port, and url() reads the real port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Headers are recorded before any status check, so requests answered with an error are
            // listed too.
            requests.add(exchange.getRequestHeaders());
            String path = exchange.getRequestURI().getPath();
            byte[] body = files.get(path);
            Integer status = statuses.get(path);
            // A forced status wins even when a body is registered; -1 sends no body.
            if (status != null || body == null) {
                exchange.sendResponseHeaders(status != null ? status : 404, -1);
                exchange.close();
                return;
            }
            int from = 0, to = body.length - 1;
            String range = exchange.getRequestHeaders().getFirst("Range");
            Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
            // Only "bytes=from-" and "bytes=from-to" match. For example, "bytes=100-" serves from
            // 100 to the end, and "bytes=100-199" serves bytes 100 to 199, capped at the last
            // byte. Anything else, such as a suffix range, gets the whole body with status 200.
            if (m != null && m.matches()) {
                from = Integer.parseInt(m.group(1));
                if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            }
            exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
            exchange.getResponseHeaders().add("Content-Type", "video/mp4");
            exchange.sendResponseHeaders(m != null && m.matches() ? 206 : 200, to - from + 1);
            try (OutputStream out = exchange.getResponseBody()) {
                // A write error, such as the client closing early, is swallowed so the handler
                // ends without throwing.
                out.write(body, from, to - from + 1);
            } catch (IOException ignored) {
            }
        });
        server.start();
    }

    /** Serves a file at path and returns its URL. */
    String serve(String path, File file) throws IOException {
        files.put(path, Files.readAllBytes(file.toPath()));
        return url(path);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override public void close() {
        server.stop(0);
    }
}
