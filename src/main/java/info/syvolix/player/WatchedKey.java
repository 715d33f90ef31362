package info.syvolix.player;

import java.util.List;
import java.util.Locale;

import okhttp3.HttpUrl;

final class WatchedKey {
    static String localPath(String path) {
        if (path == null || !path.startsWith("/")) return null;
        for (String prefix : new String[]{"/sdcard/", "/storage/self/primary/", "/storage/emulated/0/"}) {
            if (path.startsWith(prefix)) return "local:primary/" + path.substring(prefix.length());
        }
        // Offset 18 is just past "/storage/emulated/", so the next slash ends the user number:
        // "/storage/emulated/10/Movies/a.mkv" gives "local:primary/Movies/a.mkv".
        if (path.matches("/storage/emulated/[0-9]+/.*"))
            return "local:primary/" + path.substring(path.indexOf('/', 18) + 1);
        if (path.startsWith("/storage/")) {
            String relative = path.substring(9);
            int slash = relative.indexOf('/');
            if (slash > 0)
                return "local:" + relative.substring(0, slash).toLowerCase(Locale.ROOT) + relative.substring(slash);
        }
        return "file:" + path;
    }

    static String document(String document) {
        int colon = document == null ? -1 : document.indexOf(':');
        // An id such as "primary:Movies/a.mkv" becomes "local:primary/Movies/a.mkv", matching
        // localPath's keys; a null id, or one with no volume before the colon, gives null.
        if (colon <= 0) return null;
        String volume = document.substring(0, colon).toLowerCase(Locale.ROOT);
        return "local:" + volume + "/" + document.substring(colon + 1);
    }

    static String address(String uri) {
        TorrStream torrent = TorrStream.parse(uri);
        if (torrent != null && !torrent.hash.isEmpty()) {
            HttpUrl parsed = HttpUrl.parse(torrent.playbackUrl);
            if (parsed != null) {
                String index = parsed.queryParameter("index");
                List<String> paths = parsed.pathSegments();
                if (paths.size() >= 3 && "play".equals(paths.get(paths.size() - 3)))
                    index = paths.get(paths.size() - 1);
                if (index != null && index.matches("[1-9][0-9]*"))
                    return "torrent:" + torrent.hash.toLowerCase(Locale.ROOT) + ":" + index;
            }
        }
        return "uri:" + uri;
    }
}
