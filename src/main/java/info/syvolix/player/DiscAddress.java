package info.syvolix.player;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

/** Encodes a local disc source and playlist number as a tzbluray address. */
final class DiscAddress {
    final String source;
    final int playlist;

    private DiscAddress(String source, int playlist) {
        this.source = source;
        this.playlist = playlist;
    }

    static String playlist(String source, int playlist) {
        if (playlist < 0 || playlist > 99_999 || !local(source)) {
            throw new IllegalArgumentException("Invalid disc source or playlist");
        }
        return "tzbluray:///" + playlist + '/' + Base64.getUrlEncoder()
                .withoutPadding().encodeToString(source.getBytes(StandardCharsets.UTF_8));
    }

    static DiscAddress parse(String mrl) {
        if (mrl == null || !mrl.startsWith("tzbluray:///")) return null;
        try {
            var parts = mrl.substring(12).split("/", -1);
            if (parts.length != 2) return null;
            int playlist = Integer.parseInt(parts[0]);
            String source = new String(Base64.getUrlDecoder().decode(parts[1]),
                    StandardCharsets.UTF_8);
            return playlist >= 0 && playlist <= 99_999 && local(source)
                    ? new DiscAddress(source, playlist) : null;
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    private static boolean local(String mrl) {
        try {
            // Spaces are escaped first so paths with spaces parse; an smb source also needs a host
            // and no query.
            var uri = URI.create(mrl.replace(" ", "%20"));
            return ("file".equals(uri.getScheme()) || "content".equals(uri.getScheme())
                    || ("smb".equals(uri.getScheme()) && uri.getHost() != null
                    && uri.getQuery() == null)) && uri.getFragment() == null
                    && uri.getUserInfo() == null;
        } catch (Exception invalid) {
            return false;
        }
    }

    /** Tells whether a source looks like an ISO image or a BDMV index file. */
    static boolean isDisc(String mrl, String name) {
        // Returns false for tzbluray addresses.
        if (mrl != null && mrl.startsWith("tzbluray:")) return false;
        name = name == null ? "" : name.toLowerCase(Locale.ROOT);
        mrl = mrl == null ? "" : mrl.toLowerCase(Locale.ROOT);
        return name.endsWith(".iso") || name.equals("index.bdmv")
                || mrl.endsWith(".iso") || mrl.endsWith("/index.bdmv");
    }
}
