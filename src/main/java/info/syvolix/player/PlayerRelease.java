/*
 * Describes one published player release, read from a JSON manifest at a fixed HTTPS address.
 * parse checks every field and allows an APK location only on the manifest's host under /player/.
 * copyVerified streams the APK while counting bytes and hashing with SHA-256, and matches compares
 * the installed package with the downloaded one. PlayerUpdateClient runs these steps in that
 * order.
 */
package info.syvolix.player;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PlayerRelease
{
    /**
     * apkUrl values are resolved against this URI, so a bare file name lands beside the manifest.
     */
    static final URI MANIFEST = URI.create("https://updates.example/player/version.json");

    final int code;
    final String name, hash;
    final URI apk;
    final long size;
    /**
     * Keyed by language tag; each value may be a string or an array of strings.
     */
    private final JSONObject changelog;

    private PlayerRelease(final int code, final String name, final URI apk,
            final String hash, final long size, final JSONObject changelog)
    {
        this.code = code;
        this.name = name;
        this.apk = apk;
        this.hash = hash;
        this.size = size;
        this.changelog = changelog;
    }

    static PlayerRelease parse(final String source) throws JSONException, IOException
    {
        final JSONObject root = new JSONObject(source);
        // Capped at Integer.MAX_VALUE, so the int cast in the constructor call cannot overflow.
        final long parsedCode = positiveInteger(root, "versionCode", Integer.MAX_VALUE);
        // A release larger than 512 MiB is rejected before any download starts.
        final long parsedSize = positiveInteger(root, "size", 512L * 1024L * 1024L);
        final String parsedName = root.getString("versionName").trim();
        // Lowercased so that an uppercase hex digest still equals the lowercase hex that
        // copyVerified computes.
        final String parsedHash = root.getString("sha256").toLowerCase(Locale.ROOT);
        final URI parsedApk = URI.create(root.getString("apkUrl"));
        final String path = parsedApk.getRawPath();
        // The path must be a single .apk file name, optionally under /player/. For example
        // "player-5.apk" passes, while "../x.apk" fails because the first character cannot be a
        // dot.
        if (path == null || !path.matches("(?:/player/)?[A-Za-z0-9_-][A-Za-z0-9._-]*\\.apk")) {
            throw new IOException("Invalid APK path");
        }
        // A relative apkUrl takes the manifest's scheme and host here. An absolute one keeps its
        // own, and the next check rejects any other origin.
        final URI resolved = MANIFEST.resolve(parsedApk);
        if (!"https".equals(resolved.getScheme())
                || !"updates.example".equalsIgnoreCase(resolved.getHost())
                || resolved.getRawUserInfo() != null || resolved.getPort() != -1
                || resolved.getRawQuery() != null || resolved.getRawFragment() != null
                || !resolved.getPath().startsWith("/player/")) {
            throw new IOException("Invalid APK origin");
        }
        // The name must be 1 to 100 characters, and the hash exactly 64 lowercase hex digits, one
        // SHA-256 digest.
        if (parsedName.isEmpty() || parsedName.length() > 100
                || !parsedHash.matches("[a-f0-9]{64}")) {
            throw new IOException("Invalid release identity");
        }
        return new PlayerRelease((int)parsedCode, parsedName, resolved, parsedHash,
                parsedSize, root.getJSONObject("changelog"));
    }

    private static long positiveInteger(final JSONObject root, final String key,
            final long maximum) throws JSONException, IOException
    {
        final Object raw = root.get(key);
        // Only whole JSON numbers are accepted. A string such as "5" or a decimal such as 5.0 is
        // refused.
        if (!(raw instanceof Integer || raw instanceof Long)) throw new IOException(key);
        final long value = ((Number)raw).longValue();
        if (value <= 0 || value > maximum) throw new IOException(key);
        return value;
    }

    String notes(final String language)
    {
        // A missing or explicit null entry for the language falls back to "en".
        Object value = changelog.opt(language);
        if (value == null || value == JSONObject.NULL) value = changelog.opt("en");
        if (value instanceof String) return ((String)value).trim();
        // Any other type yields no notes. Inside an array, entries that are not strings are
        // skipped and the rest are joined with newlines.
        if (!(value instanceof JSONArray)) return "";
        final JSONArray array = (JSONArray)value;
        final StringBuilder output = new StringBuilder();
        for (int i = 0; i < array.length(); ++i) {
            final Object entry = array.opt(i);
            if (entry instanceof String) {
                if (output.length() > 0) output.append('\n');
                output.append((String)entry);
            }
        }
        return output.toString();
    }

    /**
     * Writes every byte it reads, but fails before writing a chunk that would push the total past
     * the manifest size. On failure the output may hold partial data, which the caller must
     * discard.
     */
    void copyVerified(final InputStream input, final OutputStream output) throws IOException
    {
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new AssertionError(error);
        }
        final byte[] buffer = new byte[64 * 1024];
        long total = 0;
        for (int read; (read = input.read(buffer)) != -1; ) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            total += read;
            if (total > size) throw new IOException("APK larger than manifest");
            digest.update(buffer, 0, read);
            output.write(buffer, 0, read);
        }
        final StringBuilder actual = new StringBuilder(64);
        for (byte value : digest.digest()) {
            // Each of the 32 digest bytes becomes two hex digits. The 0xff mask turns a byte of -1
            // into "ff" rather than a negative number.
            actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        // A short download passes the loop but fails here, because the total must equal the
        // manifest size exactly.
        if (total != size || !hash.contentEquals(actual)) {
            throw new IOException("APK size or SHA-256 mismatch");
        }
    }

    /**
     * Accepts only the same package, a version newer than the one installed, a code and name equal
     * to the manifest's, and identical signer sets. An empty installed set is refused, so two
     * empty sets never count as a match.
     */
    boolean matches(final String installedPackage, final long installedCode,
            final Set<String> installedSigners, final String downloadedPackage,
            final long downloadedCode, final String downloadedName,
            final Set<String> downloadedSigners)
    {
        return installedPackage.equals(downloadedPackage) && code > installedCode
                && code == downloadedCode && name.equals(downloadedName)
                && !installedSigners.isEmpty() && installedSigners.equals(downloadedSigners);
    }
}
