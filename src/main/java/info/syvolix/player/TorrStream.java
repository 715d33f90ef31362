/*
 * Parses a player URL that points at a torrent streaming server, in either its stream-query form
 * or its play/<hash>/<index> form, and keeps the info hash, the server's torrents endpoint and the
 * URL to play. The parsed object then builds a status POST for that hash and interprets the JSON
 * reply in two ways. One turns the reply into ordered per-file playback URLs for the other video
 * files. The other reads download and preload statistics. Every method that uses the hash gives up
 * when it is empty.
 */
package info.syvolix.player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TorrStream {
    private static final Pattern HEX = Pattern.compile("(?i)[0-9a-f]{40}");
    /**
     * The hash must be followed by another parameter or by the end of the link, so a 41st hex
     * digit prevents a match.
     */
    private static final Pattern MAGNET_HASH = Pattern.compile("(?i)[?&]xt=urn:btih:([0-9a-f]{40})(?:&|$)");
    /**
     * Query keys the stream form may carry; URLs with any other key are never rewritten, only
     * returned as they are.
     */
    private static final List<String> STREAM_KEYS =
            Arrays.asList("link", "index", "play", "preload", "save", "title", "poster", "category", "fn");

    final HttpUrl endpoint;
    final String hash;
    final String playbackUrl;

    private TorrStream(String hash, HttpUrl endpoint, String playbackUrl) {
        this.hash = hash;
        this.endpoint = endpoint;
        this.playbackUrl = playbackUrl;
    }

    /**
     * Returns null for an unparseable URL or when neither form is found. Segments are scanned from
     * the end, so the innermost matching "stream" or "play" segment wins. For the stream form, an
     * empty or missing link, or an m3u request, rejects the URL rather than trying an earlier
     * segment.
     */
    static TorrStream parse(String input) {
        HttpUrl url = HttpUrl.parse(input);
        if (url == null) return null;
        List<String> segments = url.pathSegments();
        // Accepts either .../stream?link=...&play or .../play/<hash>/<index>
        for (int i = segments.size() - 1; i >= 0; i--) {
            String hash;
            String playback;
            if ("stream".equals(segments.get(i)) && url.queryParameterNames().contains("play")) {
                String link = url.queryParameter("link");
                if (link == null || link.isEmpty() || url.queryParameterNames().contains("m3u")) return null;
                // May yield an empty hash for a link that is neither hex nor a magnet; parsing
                // still succeeds.
                hash = infoHash(link);
                playback = input;
                if (url.queryParameterNames().contains("preload") && STREAM_KEYS.containsAll(url.queryParameterNames())) {
                    // Preload is dropped from the playback URL only when every key is a known
                    // stream key.
                    playback = url.newBuilder().removeAllQueryParameters("preload").build().toString();
                }
            } else if ("play".equals(segments.get(i)) && segments.size() == i + 3
                    && HEX.matcher(segments.get(i + 1)).matches() && segments.get(i + 2).matches("[0-9]+")) {
                hash = infoHash(segments.get(i + 1));
                playback = input;
            } else {
                continue;
            }
            HttpUrl.Builder endpoint = url.newBuilder().query(null).fragment(null);
            // Removing from the last index down keeps the lower indices valid while segments are
            // dropped.
            for (int p = segments.size() - 1; p >= i; p--) endpoint.removePathSegment(p);
            return new TorrStream(hash, endpoint.addPathSegment("torrents").build(), playback);
        }
        return null;
    }

    private static String infoHash(String link) {
        if (HEX.matcher(link).matches()) return link.toLowerCase(Locale.ROOT);
        // Compares the first 8 characters case-insensitively, so a link shorter than the prefix
        // simply fails.
        if (!link.regionMatches(true, 0, "magnet:?", 0, 8)) return "";
        Matcher m = MAGNET_HASH.matcher(link);
        return m.find() ? m.group(1).toLowerCase(Locale.ROOT) : "";
    }

    /**
     * Returns null without a hash. Only Authorization and Cookie headers are forwarded, matched
     * case-insensitively.
     */
    Request statusRequest(Map<String, String> headers) {
        if (hash.isEmpty()) return null;
        Request.Builder request = new Request.Builder().url(endpoint).post(RequestBody.create(MediaType.parse("application/json"), "{\"action\":\"get\",\"hash\":\"" + hash + "\"}"));
        for (Map.Entry<String, String> header : headers.entrySet())
            if ("Authorization".equalsIgnoreCase(header.getKey()) || "Cookie".equalsIgnoreCase(header.getKey()))
                request.header(header.getKey(), header.getValue());
        return request.build();
    }

    /**
     * Maps each video file's playback URL to its base name, in EpisodeFiles.compare order. The map
     * is empty if the reply is for another hash, has over 5000 entries, or does not list the
     * currently selected file.
     */
    Map<String, String> episodeFiles(String body) throws JSONException {
        Map<String, String> files = new LinkedHashMap<>();
        HttpUrl play = HttpUrl.parse(playbackUrl);
        if (play == null || !STREAM_KEYS.containsAll(play.queryParameterNames()) || hash.isEmpty()) return files;
        JSONObject status = new JSONObject(body);
        if (!hash.equalsIgnoreCase(status.optString("hash"))) return files;
        JSONArray stats = status.optJSONArray("file_stats");
        if (stats == null || stats.length() > 5_000) return files;

        List<String> segments = play.pathSegments();
        String selected = play.queryParameter("index");
        boolean tokenPlay = segments.size() >= 3 && "play".equals(segments.get(segments.size() - 3));
        // In the play form the index is the last path segment, not a query parameter.
        if (tokenPlay) selected = segments.get(segments.size() - 1);
        if (selected == null || !selected.matches("[0-9]+")) return files;

        List<JSONObject> videoFiles = new ArrayList<>();
        boolean currentFound = false;
        for (int i = 0; i < stats.length(); i++) {
            JSONObject file = stats.optJSONObject(i);
            // Entries without a positive id or with a non-video path are skipped.
            if (file == null || file.optInt("id", -1) < 1 || !EpisodeFiles.video(file.optString("path"))) continue;
            videoFiles.add(file);
            currentFound |= String.valueOf(file.optInt("id")).equals(selected);
        }
        if (!currentFound) return files;
        videoFiles.sort((a, b) -> EpisodeFiles.compare(a.optString("path"), b.optString("path")));
        for (JSONObject file : videoFiles) {
            String id = String.valueOf(file.optInt("id"));
            String path = file.optString("path").replace('\\', '/');
            String name = path.substring(path.lastIndexOf('/') + 1);
            String url;
            if (id.equals(selected)) url = playbackUrl;
            else if (tokenPlay) url = play.newBuilder().setPathSegment(segments.size() - 1, id).build().toString();
            else {
                // For the stream form the index is replaced and preload is dropped. When the path
                // ends in stream/<name>, the name segment is set to the file's base name.
                HttpUrl.Builder selectedUrl = play.newBuilder().setQueryParameter("index", id).removeAllQueryParameters("preload");
                if (segments.size() > 1 && "stream".equals(segments.get(segments.size() - 2)))
                    selectedUrl.setPathSegment(segments.size() - 1, name);
                url = selectedUrl.build().toString();
            }
            files.put(url, name);
        }
        return files;
    }

    Stats readStats(String body) throws JSONException {
        JSONObject status = new JSONObject(body);
        // A reply for another hash or without "stat" yields null.
        return !hash.isEmpty() && hash.equalsIgnoreCase(status.optString("hash")) && status.has("stat") ? new Stats(status) : null;
    }

    static final class Stats {
        final int state;
        final int peers;
        final double bytesPerSecond;
        final int preloadPercent;

        Stats(JSONObject status) {
            state = status.optInt("stat", -1);
            peers = status.optInt("active_peers", -1);
            bytesPerSecond = status.optDouble("download_speed", -1);
            long preload = status.optLong("preload_size", 0);
            long loaded = status.optLong("preloaded_bytes", -1);
            // Percent is set only for state 2 with a known preload size. Example: preload 1000 and
            // loaded 250 give 25, and loaded 1500 is capped at 100. Otherwise the value is -1,
            // like the other missing fields.
            preloadPercent = state == 2 && preload > 0 && loaded >= 0 ? (int) Math.min(100.0, loaded * 100.0 / preload) : -1;
        }
    }
}
