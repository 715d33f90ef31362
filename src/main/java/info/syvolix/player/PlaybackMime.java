/*
 * Derives a media type hint from a MIME string or a URL's file name, folding the HLS and DASH
 * playlist types to one spelling each.
 */
package info.syvolix.player;

import java.net.URI;
import java.util.Locale;

/** Pure MIME/container rules used to give the player a media type hint. */
final class PlaybackMime {
    static boolean concrete(String mime) { if (mime == null) return false;
        String type = mime.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        return type.contains("/") && !type.contains("*") && !type.equals("application/octet-stream"); }

    /**
     * An extension in the last path segment overrides the given type, only names without any dot
     * fall back to adaptive(type), and an unparsable URL gives null.
     */
    static String queueItem(String type, String url) { try { String path = new URI(url).getPath(); if (path == null) return null;
            String name = path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
            if (name.endsWith(".m3u8")) return "application/x-mpegURL"; if (name.endsWith(".mpd")) return "application/dash+xml";
            if (name.contains(".")) return null; return adaptive(type);
        } catch (Exception ignored) { return null; } }

    static String adaptive(String mime) { if (mime == null) return null;
        String type = mime.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        // All four HLS playlist spellings map to the single form 'application/x-mpegURL'.
        switch (type) { case "application/x-mpegurl": case "application/vnd.apple.mpegurl": case "audio/mpegurl": case "audio/x-mpegurl": return "application/x-mpegURL";
            case "application/dash+xml": return type; default: return null; } }
}
