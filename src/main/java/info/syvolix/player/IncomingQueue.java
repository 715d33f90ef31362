/*
 * Turns an incoming list of media URIs into an ordered map from playback URI to display title. It
 * can also build that map from the video files beside one local file. Every string passes through
 * the private uri parser, which admits only narrow forms of http(s), content and file URIs. select
 * and siblings both return an empty map unless the entry the user opened survives as a key, so
 * callers can always look it up. headersFor uses the same parser to decide whether request headers
 * given for one URI may be reused for another.
 */
package info.syvolix.player;

import java.io.File;
import java.net.URI;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

final class IncomingQueue {
    /**
     * Caps both the incoming list length in select and the number of sibling videos in siblings;
     * going over either limit gives an empty result, not a truncated one.
     */
    static final int MAX_ITEMS = 500;

    /* Builds the playable queue in the given order; empty unless the entry itself is kept. */
    static Map<String,String> select(String entry, String[] ordered, String[] titles,
                                     Predicate<String> managed) {
        Map<String,String> playable = new LinkedHashMap<>();
        if (ordered == null || ordered.length > MAX_ITEMS || uri(entry) == null)
            return playable;
        int total = 0;
        for (int i = 0; i < ordered.length; i++) {
            String item = ordered[i];
            if (item == null)
                continue;
            // The running total includes items that later fail to parse; once it passes 1 << 20
            // (1,048,576 characters) the whole queue is abandoned, not cut short.
            if ((total += item.length()) > 1 << 20)
                return Collections.emptyMap();
            URI parsed = uri(item);
            if (parsed == null)
                continue;
            // getScheme is non-null here because uri rejects URIs without a scheme.
            String scheme = parsed.getScheme().toLowerCase(Locale.ROOT);
            // Local content and file items are kept only when the caller's predicate accepts them;
            // http(s) items skip this check.
            if ((scheme.equals("content") || scheme.equals("file"))
                && !managed.test(item))
                continue;
            // When an item is the same URI as the entry but spelled differently, the entry's own
            // spelling becomes the key, so the final containsKey check finds it.
            String playback = sameResource(item, entry) ? entry : item;
            String title = titles != null && i < titles.length ? titles[i] : null;
            // A blank title falls back to the last path segment, for example "ep02.mkv" from a
            // path ending "/show/ep02.mkv", or to the whole item string when the path is empty.
            if (title == null || title.trim().isEmpty()) {
                String path = parsed.getPath();
                title = path == null || path.isEmpty()
                    ? item : path.substring(path.lastIndexOf('/') + 1);
            }
            /* Replace control characters so they never reach the UI. */
            title = title.replaceAll("[\\p{Cntrl}]", " ").trim();
            if (title.length() > 1024)
                title = title.substring(0, 1024);
            // When a playback key repeats, the first title and first position win.
            playable.putIfAbsent(playback, title);
        }
        // If the entry was absent from the list or filtered out, nothing is queued.
        if (!playable.containsKey(entry))
            return Collections.emptyMap();
        return playable;
    }

    /**
     * Compares parsed forms, so both strings must pass the parser; URI.equals ignores case in the
     * scheme and host.
     */
    static boolean sameResource(String item, String entry) {
        URI a = uri(item), b = uri(entry);
        return a != null && b != null && a.equals(b);
    }

    /* Parses only well-formed http(s), content and absolute file URIs without user info. */
    private static URI uri(String value) {
        // Overlong strings and any ISO control character are refused before parsing starts.
        if (value == null || value.isEmpty() || value.length() > 8192)
            return null;
        for (int i = 0; i < value.length(); i++)
            if (Character.isISOControl(value.charAt(i)))
                return null;
        try {
            URI parsed = new URI(value);
            if (parsed.isOpaque() || parsed.getScheme() == null
                || parsed.getRawUserInfo() != null)
                return null;
            String scheme = parsed.getScheme().toLowerCase(Locale.ROOT);
            // An absent port (-1) passes, while an explicit port 0 is refused.
            if (scheme.equals("http") || scheme.equals("https"))
                return parsed.getHost() == null || parsed.getHost().isEmpty()
                    || parsed.getPort() == 0 || parsed.getPort() > 65535
                    ? null : parsed;
            if (scheme.equals("content"))
                return parsed.getRawAuthority() == null
                    || !parsed.getRawAuthority()
                        .matches("[A-Za-z0-9_.-]+") ? null : parsed;
            // Any scheme other than http, https, content or file ends here as null.
            return scheme.equals("file") && parsed.getAuthority() == null
                   && parsed.getQuery() == null && parsed.getFragment() == null
                   && parsed.getPath() != null
                   && parsed.getPath().startsWith("/") ? parsed : null;
        } catch (Exception e) {}
        // Syntax errors and any other parse failure end here as null.
        return null;
    }

    /* Forward only well-formed headers, and only to the same scheme, host and port. */
    static Map<String,String> headersFor(String origin, String target,
                                         Map<String,String> raw) {
        URI from = uri(origin), to = uri(target);
        // An https origin with no port and a target with explicit port 443 match, because port()
        // compares effective ports; content and file targets always fail because they have no
        // host.
        if (from == null || to == null || from.getHost() == null
            || to.getHost() == null
            || !from.getScheme().equalsIgnoreCase("https") && !from.getScheme()
                .equalsIgnoreCase("http")
            || !from.getScheme().equalsIgnoreCase(to.getScheme())
            || !from.getHost().equalsIgnoreCase(to.getHost())
            || port(from) != port(to))
            return Collections.emptyMap();
        Map<String,String> safe = new LinkedHashMap<>();
        // raw must be non-null; surviving entries keep its iteration order.
        for (Map.Entry<String,String> e : raw.entrySet()) {
            String name = e.getKey(), value = e.getValue();
            // Drops null entries, range, host and length headers, names outside the HTTP token
            // characters, and values with CR or LF, which could split a header line.
            if (name == null || value == null
                || name.equalsIgnoreCase("Range")
                || name.equalsIgnoreCase("If-Range")
                || name.equalsIgnoreCase("Host")
                || name.equalsIgnoreCase("Content-Length")
                || !name.matches("[!#$%&'*+.^_`|~0-9A-Za-z-]+")
                || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0)
                continue;
            safe.put(name, value);
        }
        return safe;
    }

    private static int port(URI value) {
        // An absent port (-1) maps to 443 for https and 80 otherwise.
        return value.getPort() >= 0 ? value.getPort()
            : value.getScheme().equalsIgnoreCase("https") ? 443 : 80;
    }

    /* Collects the video files in the same folder as a local file, in episode order. */
    static Map<String,String> siblings(String entry) {
        Map<String,String> playable = new LinkedHashMap<>();
        URI parsed = uri(entry);
        if (parsed == null || !"file".equalsIgnoreCase(parsed.getScheme()))
            return playable;
        try {
            // Canonical paths resolve links and dot segments, so the folder comparisons below use
            // real locations.
            File selected = new File(parsed).getCanonicalFile();
            File folder = selected.getParentFile();
            if (!selected.isFile() || !selected.canRead()
                || !EpisodeFiles.video(selected.getName())
                || folder == null || !folder.canRead())
                return playable;
            List<File> files = new ArrayList<>();
            try (DirectoryStream<Path> children =
                    Files.newDirectoryStream(folder.toPath())) {
                int scanned = 0;
                for (Path child : children) {
                    // More than 5000 directory entries of any kind abandons the scan.
                    if (++scanned > 5000)
                        return Collections.emptyMap();
                    File file = child.toFile().getCanonicalFile();
                    // A child whose canonical parent is not the folder, such as a link pointing
                    // elsewhere, is skipped.
                    if (!folder.equals(file.getParentFile()) || !file.isFile()
                        || !file.canRead() || !EpisodeFiles.video(file.getName()))
                        continue;
                    // Reaching a 501st video returns an empty map instead of a partial list.
                    if (files.size() >= MAX_ITEMS)
                        return Collections.emptyMap();
                    files.add(file);
                }
            }
            Collections.sort(files, (a, b) ->
                EpisodeFiles.compare(a.getName(), b.getName()));
            // The selected file keeps the caller's entry string as its key; other files get their
            // file URI strings, and every value is the bare file name.
            for (File file : files)
                playable.put(file.equals(selected) ? entry
                    : file.toURI().toString(), file.getName());
            if (!playable.containsKey(entry))
                return Collections.emptyMap();
        } catch (Exception e) {
            // I/O errors and any other failure during the scan give an empty map.
            return Collections.emptyMap();
        }
        return playable;
    }
}
