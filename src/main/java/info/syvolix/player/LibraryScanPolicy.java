/*
 * Holds the rules for scanning: which directory entries to visit, and whether one URI lies inside
 * a library folder. within() takes its decision from scheme, authority and path, and returns false
 * on any parse error.
 */
package info.syvolix.player;

import java.net.URI;
import java.util.Objects;

final class LibraryScanPolicy {

    static boolean include(String name, boolean directory, boolean includeHidden) {
        if (name == null)
            return false;
        // One trailing slash is removed, so ".hidden/" is treated as ".hidden" and excluded unless
        // includeHidden is set.
        if (name.endsWith("/"))
            name = name.substring(0, name.length() - 1);
        return !name.equals(".") && !name.equals("..")
                && (includeHidden || !name.startsWith("."));
    }

    // True when item has the same scheme and authority as root and its path lies at or below root's path.
    static boolean within(String item, String root) {
        try {
            // Spaces are encoded because java.net.URI throws on raw spaces, and that would make
            // every such path fail.
            URI itemUri = new URI(item.replace(" ", "%20"));
            URI rootUri = new URI(root.replace(" ", "%20"));
            if (itemUri.getScheme() == null || rootUri.getScheme() == null
                    || !itemUri.getScheme().equalsIgnoreCase(rootUri.getScheme())
                    || itemUri.getRawAuthority() == null || rootUri.getRawAuthority() == null
                    || !itemUri.getRawAuthority().equalsIgnoreCase(rootUri.getRawAuthority()))
                return false;
            String itemPath = path(itemUri);
            String rootPath = path(rootUri);
            if (itemPath == null || rootPath == null || traversal(itemPath) || traversal(rootPath))
                return false;
            while (rootPath.endsWith("/") && rootPath.length() > 1)
                rootPath = rootPath.substring(0, rootPath.length() - 1);
            // The prefix ends with a slash, so root "/Movies" matches "/Movies/a.mkv" but not
            // "/MoviesOld/a.mkv".
            return Objects.equals(itemPath, rootPath)
                    || itemPath.startsWith(rootPath.endsWith("/") ? rootPath : rootPath + "/");
        } catch (Exception ignored) {
            return false;
        }
    }

    // For content URIs only the part after "/document/" is compared.
    private static String path(URI uri) {
        String path = uri.getPath();
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            // A content URI without "/document/" yields null, which within() treats as not
            // contained.
            int start = path == null ? -1 : path.indexOf("/document/");
            return start < 0 ? null : path.substring(start + "/document/".length());
        }
        return path;
    }

    private static boolean traversal(String path) {
        // Wrapping the path in slashes also catches ".." at either end, for example "a/.." becomes
        // "/a/../".
        return ("/" + path + "/").contains("/../");
    }
}
