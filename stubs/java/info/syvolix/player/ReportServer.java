package info.syvolix.player;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the report server (reports.example), not production code. A POST to
 * /player/report.php with header X-Report-Id stores the body unchanged as FOLDER/ID.txt and
 * answers {"id":"ID"}. While it is made unavailable (unavailable(n): the next n posts) it answers
 * 503 and stores nothing, as an overloaded server does. Served through StandInHttps.
 */
public final class ReportServer implements HttpHandler {
    private static final int MAX_BYTES = 256 * 1024;
    private final File folder;
    private final List<String> attempts = new ArrayList<>();
    private int unavailable;

    public ReportServer(File folder) {
        this.folder = folder;
    }

    /** Answers the next COUNT posts with 503. */
    public synchronized void unavailable(int count) {
        unavailable = count;
    }

    /** The X-Report-Id of every post received so far, in order. */
    public synchronized List<String> attempts() {
        return new ArrayList<>(attempts);
    }

    /** The stored text of report ID, or null. */
    public String report(String id) throws IOException {
        File file = new File(folder, id + ".txt");
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    @Override public void handle(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestHeaders().getFirst("X-Report-Id");
        if (!exchange.getRequestMethod().equals("POST") || !exchange.getRequestURI().getPath().equals("/player/report.php")) {
            StandInHttps.answer(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        if (id == null || !id.matches("[A-Za-z0-9-]{1,64}")) {
            StandInHttps.answer(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readNBytes(MAX_BYTES + 1);
        }
        synchronized (this) {
            attempts.add(id);
            if (unavailable > 0) {
                unavailable--;
                StandInHttps.answer(exchange, 503, "text/plain", new byte[0]);
                return;
            }
        }
        if (body.length == 0 || body.length > MAX_BYTES) {
            StandInHttps.answer(exchange, body.length == 0 ? 400 : 413, "text/plain", new byte[0]);
            return;
        }
        Files.createDirectories(folder.toPath());
        Files.write(new File(folder, id + ".txt").toPath(), body);
        StandInHttps.answer(exchange, 200, "application/json", ("{\"id\":\"" + id + "\"}").getBytes(StandardCharsets.UTF_8));
    }
}
