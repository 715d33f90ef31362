/*
 * Serves one release folder over HTTP GET. Each request looks for the folder's single APK, and
 * answers 404 when there is none or several. It then either streams that APK, or builds
 * version.json through release. Release runs aapt for versionCode and versionName, hashes the file
 * with SHA-256, and joins the changelog-xx.txt files, sorted by name, into an object keyed by
 * language.
 */
package info.syvolix.player;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the update server (updates.example), not production code. It publishes the
 * release in one folder: the single *.apk there and its changelog, one changelog-LANG.txt per
 * language. /player/version.json is made from them on every request: versionCode and versionName
 * as Debian's aapt reads them from the APK, its size and SHA-256, apkUrl /player/NAME.apk, and
 * changelog {"LANG": text}. /player/NAME.apk serves that file. Served through StandInHttps.
 */
public final class UpdateServer implements HttpHandler {
    private static final Pattern BADGING = Pattern.compile("versionCode='(\\d+)' versionName='([^']*)'");
    private final File folder;

    public UpdateServer(File folder) {
        this.folder = folder;
    }

    @Override public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File apk = apk();
        if (!exchange.getRequestMethod().equals("GET") || apk == null) {
            StandInHttps.answer(exchange, 404, "text/plain", new byte[0]);
        } else if (path.equals("/player/version.json")) {
            StandInHttps.answer(exchange, 200, "application/json", release(apk).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/player/" + apk.getName())) {
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            exchange.sendResponseHeaders(200, apk.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(apk.toPath(), out);
            }
        } else {
            StandInHttps.answer(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private File apk() {
        File[] apks = folder.listFiles((dir, name) -> name.endsWith(".apk"));
        return apks != null && apks.length == 1 ? apks[0] : null;
    }

    private String release(File apk) throws IOException {
        Process aapt = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).redirectErrorStream(true).start();
        String badging;
        try (InputStream out = aapt.getInputStream()) {
            badging = new String(out.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher version = BADGING.matcher(badging);
        if (!version.find()) throw new IOException("aapt cannot read " + apk + ": " + badging);
        byte[] bytes = Files.readAllBytes(apk.toPath());
        StringBuilder hash = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hash.append(String.format("%02x", b & 0xff));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        StringBuilder changelog = new StringBuilder();
        File[] notes = folder.listFiles((dir, name) -> name.matches("changelog-[a-z]{2}\\.txt"));
        if (notes != null) {
            Arrays.sort(notes);
            for (File note : notes) {
                if (changelog.length() > 0) changelog.append(',');
                changelog.append(StandInHttps.quote(note.getName().substring(10, 12))).append(':')
                        .append(StandInHttps.quote(new String(Files.readAllBytes(note.toPath()), StandardCharsets.UTF_8)));
            }
        }
        return "{\"versionCode\":" + version.group(1) + ",\"versionName\":" + StandInHttps.quote(version.group(2))
                + ",\"size\":" + bytes.length + ",\"sha256\":\"" + hash + "\",\"apkUrl\":"
                + StandInHttps.quote("/player/" + apk.getName()) + ",\"changelog\":{" + changelog + "}}";
    }
}
