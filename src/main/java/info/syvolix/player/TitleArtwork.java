/*
 * Decides which title-logo sources may be loaded and bounds the size of the decoded picture.
 * provided collects artwork URIs in KEYS order and keeps only those that pass validSource.
 * sidecars proposes two PNG files beside a local media file, and sameMedia and sameDirectory
 * compare media identities. sampleSize, fit and validDimensions limit image size in three ways: a
 * power-of-two decode step, a scale that keeps the aspect ratio, and a pixel-count cap. Every
 * method is static and no state is shared.
 */
package info.syvolix.player;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

final class TitleArtwork {
    static final int BYTE_LIMIT = 2_097_152;
    static final int MAX_WIDTH = 1_024;
    static final int MAX_HEIGHT = 384;

    /**
     * Order matters: provided checks these keys in turn, so a URI under an earlier key comes first
     * in its result.
     */
    static final String[] KEYS = {"clearlogo", "title_logo", "logo"};

    static List<String> provided(Map<String, String> artwork) {
        // A LinkedHashSet keeps first-seen order and drops a URI repeated under several keys.
        LinkedHashSet<String> candidates = new LinkedHashSet<>();
        for (String key : KEYS) {
            String candidate = artwork.get(key);
            if (validSource(candidate)) candidates.add(candidate);
        }
        return new ArrayList<>(candidates);
    }

    static boolean validSource(String candidate) {
        // Null, empty and over-long text is rejected before parsing, and control characters such
        // as newlines are rejected next.
        if (candidate == null || candidate.isEmpty() || candidate.length() > 8_192) {
            return false;
        }
        for (int index = 0; index < candidate.length(); index++) {
            if (Character.isISOControl(candidate.charAt(index))) return false;
        }
        try {
            URI uri = new URI(candidate);
            if (uri.getUserInfo() != null || uri.getFragment() != null) return false;
            String scheme = uri.getScheme();
            if ("http".equals(scheme) || "https".equals(scheme)) {
                return uri.getHost() != null && !uri.getHost().isEmpty();
            }
            if ("content".equals(scheme)) {
                return uri.getAuthority() != null && !uri.getAuthority().isEmpty();
            }
            if ("file".equals(scheme)) {
                return uri.getAuthority() == null
                        && uri.getQuery() == null
                        && uri.getPath() != null
                        && uri.getPath().startsWith("/");
            }
            return false;
        } catch (Exception error) {
            return false;
        }
    }

    static boolean sameMedia(String requested, String active) {
        // An empty request never matches, even when active is also empty.
        return requested != null && !requested.isEmpty() && requested.equals(active);
    }

    static List<File> sidecars(String url) {
        try {
            URI uri = new URI(url);
            if (!"file".equals(uri.getScheme())) return Collections.emptyList();
            // The canonical form resolves ".." and links, so the sidecars are looked up in the
            // real parent directory.
            File media = new File(uri).getCanonicalFile();
            File directory = media.getParentFile();
            if (directory == null) return Collections.emptyList();
            String name = media.getName();
            int extension = name.lastIndexOf('.');
            // Because of extension > 0, a name with a leading dot such as .hidden stays whole,
            // while movie.mkv gives movie and so movie-clearlogo.png.
            String base = extension > 0 ? name.substring(0, extension) : name;
            return Arrays.asList(
                    new File(directory, base + "-clearlogo.png"),
                    new File(directory, "clearlogo.png"));
        } catch (Exception error) {
            return Collections.emptyList();
        }
    }

    static boolean sameDirectory(String active, String candidate) {
        try {
            File activeMedia = new File(new URI(active)).getCanonicalFile();
            File candidateMedia = new File(new URI(candidate)).getCanonicalFile();
            return activeMedia.getParentFile() != null
                    && activeMedia.getParentFile().equals(candidateMedia.getParentFile())
                    && !activeMedia.equals(candidateMedia);
        } catch (Exception error) {
            return false;
        }
    }

    static int sampleSize(int width, int height) {
        int size = 1;
        // Doubles until both sides fit. For example, 3000x600 tries 1 (3000 > 1024), then 2 (1500
        // > 1024), then 4 (750 and 150), and returns 4.
        while (width / size > MAX_WIDTH || height / size > MAX_HEIGHT) {
            size *= 2;
        }
        return size;
    }

    static int[] fit(int width, int height, int maximumWidth, int maximumHeight) {
        if (width <= 0 || height <= 0 || maximumWidth <= 0 || maximumHeight <= 0) {
            return new int[] {0, 0};
        }
        // The smaller ratio wins, so the image fits both limits. For example, 2000x500 into
        // 1000x400 has ratios 0.5 and 0.8 and gives 1000x250.
        double factor = Math.min((double) maximumWidth / width,
                (double) maximumHeight / height);
        return new int[] {
                Math.max(1, (int) Math.round(width * factor)),
                Math.max(1, (int) Math.round(height * factor))
        };
    }

    static boolean validDimensions(int width, int height) {
        return width > 0 && height > 0
                && width <= 8_192
                && height <= 8_192
                && (long) width * height <= 16_000_000L;
    }
}
