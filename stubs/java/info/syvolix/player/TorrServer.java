/*
 * One monitor on the server guards the swarms, posters, rate credit and stall flag, and stall and
 * route's wait meet through notifyAll. Every request goes through route, which waits out a stall,
 * checks authorization, then hands off to status or stream. stream adds the bytes it sends to the
 * torrent's Swarm, which status reads back as state, loaded size and speed.
 */
package info.syvolix.player;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for TorrServer, not production code: serves each subfolder of a folder as one torrent
 * over plain http on 127.0.0.1 (a spare port unless one is given). A torrent's hash is the SHA-1
 * of its folder name; its files, sorted by path, have ids 1, 2, … and paths "FOLDER/RELATIVE".
 * - POST /torrents {"action":"get","hash":H}: the torrent's status: hash, title, poster, stat,
 *   stat_string, torrent_size, preload_size, preloaded_bytes, loaded_size, download_speed,
 *   active_peers, total_peers and file_stats [{id, path, length}].
 * - GET or HEAD /stream/NAME?link=H&index=ID[&play] and /play/H/ID: the file, with Range.
 * The state follows the bytes read: 1 (getting metadata) until a file is first asked for, 2
 * (preload) until preload_size bytes (the first file's first PRELOAD bytes) have been sent, then
 * 3 (working). active_peers is the number of streams being sent, download_speed the bytes sent in
 * the last second. rate(n) limits sending to n bytes a second, as a swarm does; stall(true) holds
 * every request until stall(false); auth(user, password) makes every request need that Basic
 * authorization.
 *
 * Standalone, for the start:
 * java -cp target/test-classes info.syvolix.player.TorrServer FOLDER PORT [user:password]
 *     [rate=BYTES] [poster.FOLDERNAME=URL]
 */
public final class TorrServer implements AutoCloseable {
    private static final long PRELOAD = 256 * 1024;
    private static final Pattern FIELD = Pattern.compile("\"(action|hash)\"\\s*:\\s*\"([^\"]*)\"");
    private final File root;
    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final Map<String, String> posters = new HashMap<>();
    private final Map<String, Swarm> swarms = new HashMap<>();
    private long rate, credited = System.nanoTime();
    private double credit;
    private boolean stalled;
    private volatile String authorization;

    /** The state of one torrent as the stream requests move it. */
    private static final class Swarm {
        long preloadSize = -1, sent;
        int active;
        final Deque<long[]> recent = new ArrayDeque<>();
    }

    public TorrServer(File root, int port) throws IOException {
        this.root = root;
        // The server binds to loopback only, while TorrServer listens on all interfaces and uses
        // port 8090 by default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(threads);
        server.createContext("/", exchange -> {
            try {
                route(exchange);
            } catch (RuntimeException e) {
                StandInHttps.answer(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /** http://127.0.0.1:PORT */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The hash of the torrent made of subfolder NAME. */
    public static String hash(String name) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(name.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The poster URL the torrent of subfolder NAME reports, as given when it was added. */
    public synchronized void poster(String name, String url) {
        posters.put(name, url);
    }

    /** Sends at most BYTES a second over all streams; 0: no limit. */
    public synchronized void rate(long bytes) {
        rate = bytes;
    }

    /** While stalled, requests wait unanswered, as when the server is still starting. */
    public synchronized void stall(boolean value) {
        stalled = value;
        notifyAll();
    }

    public void auth(String user, String password) {
        authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    private void route(HttpExchange exchange) throws IOException {
        synchronized (this) {
            while (stalled) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        String expected = authorization;
        if (expected != null && !expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Authorization Required\"");
            StandInHttps.answer(exchange, 401, "text/plain", new byte[0]);
            return;
        }
        String path = exchange.getRequestURI().getPath();
        String[] segments = path.split("/");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (path.equals("/torrents") && exchange.getRequestMethod().equals("POST")) {
            status(exchange);
        } else if (segments.length == 3 && segments[1].equals("stream") && query.containsKey("link")) {
            // Parameters such as play, m3u and stat are ignored and the file is always streamed,
            // while TorrServer answers m3u with a playlist and stat with the torrent's status.
            stream(exchange, query.get("link"), query.getOrDefault("index", "1"));
        } else if (segments.length == 4 && segments[1].equals("play")) {
            stream(exchange, segments[2], segments[3]);
        } else {
            StandInHttps.answer(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private void status(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readNBytes(64 * 1024), StandardCharsets.UTF_8);
        }
        Map<String, String> fields = new HashMap<>();
        for (Matcher m = FIELD.matcher(body); m.find(); ) fields.put(m.group(1), m.group(2));
        // Only the "get" action is known, and any other gets 400, while TorrServer also takes
        // actions such as add, rem, list, set and drop.
        if (!"get".equals(fields.get("action"))) {
            StandInHttps.answer(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        String name = torrent(fields.getOrDefault("hash", ""));
        if (name == null) {
            StandInHttps.answer(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        List<File> files = files(name);
        StringBuilder stats = new StringBuilder();
        long size = 0;
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            size += file.length();
            stats.append(i == 0 ? "" : ",").append("{\"id\":").append(i + 1).append(",\"path\":")
                    .append(StandInHttps.quote(name + "/" + relative(name, file))).append(",\"length\":").append(file.length()).append('}');
        }
        StringBuilder json = new StringBuilder("{\"title\":").append(StandInHttps.quote(name))
                .append(",\"hash\":\"").append(hash(name)).append('"');
        synchronized (this) {
            Swarm swarm = swarm(name);
            // Only states 1 to 3 are ever reported, while TorrServer also has states for a torrent
            // just added, closed or kept in its database.
            int stat = swarm.preloadSize < 0 ? 1 : swarm.sent < swarm.preloadSize ? 2 : 3;
            if (posters.containsKey(name)) json.append(",\"poster\":").append(StandInHttps.quote(posters.get(name)));
            json.append(",\"stat\":").append(stat)
                    .append(",\"stat_string\":\"").append(new String[]{"", "Torrent getting info", "Torrent preload", "Torrent working"}[stat]).append('"')
                    .append(",\"torrent_size\":").append(size)
                    .append(",\"preload_size\":").append(Math.max(0, swarm.preloadSize))
                    .append(",\"preloaded_bytes\":").append(Math.min(swarm.sent, Math.max(0, swarm.preloadSize)))
                    .append(",\"loaded_size\":").append(swarm.sent)
                    .append(",\"download_speed\":").append(speed(swarm))
                    .append(",\"active_peers\":").append(swarm.active)
                    .append(",\"total_peers\":").append(swarm.active);
        }
        json.append(",\"file_stats\":[").append(stats).append("]}");
        StandInHttps.answer(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void stream(HttpExchange exchange, String link, String index) throws IOException {
        // The link must be the folder hash, in any letter case, while TorrServer also accepts a
        // magnet link or a link to a torrent file.
        String name = torrent(link.toLowerCase(Locale.ROOT));
        List<File> files = name == null ? List.of() : files(name);
        int id = index.matches("[0-9]{1,6}") ? Integer.parseInt(index) : 0;
        if (id < 1 || id > files.size() || !List.of("GET", "HEAD").contains(exchange.getRequestMethod())) {
            StandInHttps.answer(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        File file = files.get(id - 1);
        long length = file.length(), start = 0, end = length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher bytes = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
        if (bytes != null && bytes.matches() && !(bytes.group(1).isEmpty() && bytes.group(2).isEmpty())) {
            if (bytes.group(1).isEmpty()) start = Math.max(0, length - Long.parseLong(bytes.group(2)));
            else {
                start = Long.parseLong(bytes.group(1));
                if (!bytes.group(2).isEmpty()) end = Math.min(end, Long.parseLong(bytes.group(2)));
            }
            if (start >= length || start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                StandInHttps.answer(exchange, 416, "text/plain", new byte[0]);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Content-Type", type(file.getName()));
        boolean partial = exchange.getResponseHeaders().containsKey("Content-Range");
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(end - start + 1));
            exchange.sendResponseHeaders(partial ? 206 : 200, -1);
            return;
        }
        exchange.sendResponseHeaders(partial ? 206 : 200, end - start + 1);
        Swarm swarm;
        synchronized (this) {
            swarm = swarm(name);
            if (swarm.preloadSize < 0) swarm.preloadSize = Math.min(PRELOAD, length);
            swarm.active++;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[16 * 1024];
            for (long left = end - start + 1; left > 0; ) {
                int count = in.read(buffer, 0, (int) allowance(Math.min(buffer.length, left)));
                if (count < 0) break;
                out.write(buffer, 0, count);
                out.flush();
                left -= count;
                synchronized (this) {
                    swarm.sent += count;
                    swarm.recent.addLast(new long[]{System.nanoTime(), count});
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException closedByPlayer) {
            // the player dropped the connection, as it does on a seek
        } finally {
            synchronized (this) {
                swarm.active--;
            }
        }
    }

    /** Waits until the rate lets some of WANTED bytes go, and takes them from the credit. */
    private long allowance(long wanted) throws InterruptedException {
        while (true) {
            synchronized (this) {
                long now = System.nanoTime(), limit = rate;
                credit = Math.min(Math.max(1, limit / 10.0), credit + (now - credited) * limit / 1e9);
                credited = now;
                if (limit <= 0) return wanted;
                if (credit >= 1) {
                    long granted = Math.min(wanted, (long) credit);
                    credit -= granted;
                    return granted;
                }
            }
            Thread.sleep(10);
        }
    }

    /** Bytes sent in the last second. */
    private static long speed(Swarm swarm) {
        long now = System.nanoTime(), bytes = 0;
        while (!swarm.recent.isEmpty() && now - swarm.recent.peekFirst()[0] > 1_000_000_000L) swarm.recent.removeFirst();
        for (long[] chunk : swarm.recent) bytes += chunk[1];
        return bytes;
    }

    private Swarm swarm(String name) {
        return swarms.computeIfAbsent(name, n -> new Swarm());
    }

    private String torrent(String hash) {
        File[] folders = root.listFiles(File::isDirectory);
        if (folders != null) for (File folder : folders) if (hash(folder.getName()).equals(hash)) return folder.getName();
        return null;
    }

    private List<File> files(String name) {
        List<File> files = new ArrayList<>();
        collect(new File(root, name), files);
        files.sort((a, b) -> a.getPath().compareTo(b.getPath()));
        return files;
    }

    private static void collect(File folder, List<File> files) {
        File[] children = folder.listFiles();
        if (children != null) for (File child : children) {
            if (child.isDirectory()) collect(child, files);
            else files.add(child);
        }
    }

    private String relative(String name, File file) {
        return new File(root, name).toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static String type(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".mp4") || lower.endsWith(".m4v")) return "video/mp4";
        if (lower.endsWith(".mkv")) return "video/x-matroska";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        return "application/octet-stream";
    }

    @Override public void close() {
        stall(false);
        server.stop(0);
        threads.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        TorrServer server = new TorrServer(new File(args[0]), Integer.parseInt(args[1]));
        for (int i = 2; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            if (pair[0].equals("rate")) server.rate(Long.parseLong(pair[1]));
            else if (pair[0].startsWith("poster.")) server.poster(pair[0].substring(7), pair[1]);
            else if (args[i].contains(":")) server.auth(args[i].substring(0, args[i].indexOf(':')), args[i].substring(args[i].indexOf(':') + 1));
            else throw new IllegalArgumentException(args[i]);
        }
        System.out.println("TorrServer on " + server.url() + " serving " + args[0]);
        for (File folder : server.root.listFiles(File::isDirectory)) System.out.println(hash(folder.getName()) + "  " + folder.getName());
    }
}
