/*
 * Downloads and checks player updates over HTTPS without following redirects. check reads the
 * manifest, up to 64 KiB, and parses it into a PlayerRelease. download clears day-old files from a
 * cache folder, streams the APK into a temporary file through copyVerified, then compares the
 * installed app with the archive through matches. Any failure deletes the file. code and signers
 * hide the API level differences in PackageInfo.
 */
package info.syvolix.player;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

final class PlayerUpdateClient
{
    private PlayerUpdateClient() {}

    /**
     * Returns a connection only after an HTTP 200 status. Any other status, including a redirect,
     * disconnects and throws. Both callers pass https URIs, so the cast holds.
     */
    private static HttpsURLConnection connect(final URI target) throws IOException
    {
        final HttpsURLConnection connection = (HttpsURLConnection)target.toURL().openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(20_000);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        // Asks for uncompressed data, so the bytes read and Content-Length describe the file
        // itself, as the size checks expect.
        connection.setRequestProperty("Accept-Encoding", "identity");
        try {
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
        } catch (IOException error) {
            connection.disconnect();
            throw error;
        }
        return connection;
    }

    static PlayerRelease check() throws Exception
    {
        final HttpsURLConnection connection = connect(PlayerRelease.MANIFEST);
        try (InputStream input = connection.getInputStream()) {
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) != -1; ) {
                // Checked before writing, so at most 64 KiB is ever kept in memory.
                if (output.size() + read > 64 * 1024) throw new IOException("Manifest too large");
                output.write(buffer, 0, read);
            }
            return PlayerRelease.parse(new String(output.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    @SuppressWarnings("deprecation")
    static long code(final PackageInfo information)
    {
        // On API 28 and later the full long version code is used, and earlier releases fall back
        // to the int field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? information.getLongVersionCode() : information.versionCode;
    }

    @SuppressWarnings("deprecation")
    private static Set<String> signers(final PackageInfo information)
    {
        final Signature[] signers;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // A missing signingInfo leaves signers null, which produces an empty set.
            signers = information.signingInfo == null ? null
                    : information.signingInfo.getApkContentsSigners();
        } else {
            signers = information.signatures;
        }
        final Set<String> result = new HashSet<>();
        // An empty set here makes matches fail whenever it is the installed app's set.
        if (signers != null) for (Signature signature : signers) result.add(signature.toCharsString());
        return result;
    }

    static File download(final Context context, final PlayerRelease release) throws Exception
    {
        final File directory = new File(context.getCacheDir(), "player-updates");
        // isDirectory is checked again after mkdirs fails, in case the folder was created at the
        // same moment by another caller.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("Cannot create update directory");
        }
        final File[] stale = directory.listFiles();
        // Removes files older than 24 hours (86,400,000 ms), such as those left by interrupted
        // runs. Failed deletes are ignored.
        if (stale != null) for (File old : stale) if (old.lastModified() < System.currentTimeMillis() - 86_400_000L) old.delete();
        // A unique temporary name keeps separate downloads from writing to the same file.
        final File output = File.createTempFile("player-", ".apk", directory);
        try {
            final HttpsURLConnection connection = connect(release.apk);
            try (InputStream input = connection.getInputStream();
                 FileOutputStream stream = new FileOutputStream(output)) {
                final long advertised = connection.getContentLengthLong();
                // A Content-Length of -1 means unknown and is allowed, since copyVerified still
                // enforces the exact size.
                if (advertised >= 0 && advertised != release.size) throw new IOException("Wrong APK length");
                release.copyVerified(input, stream);
            } finally {
                connection.disconnect();
            }
            final PackageManager manager = context.getPackageManager();
            // The flag matches what signers reads on each API level, so the signer sets are filled
            // in.
            final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
            @SuppressWarnings("deprecation")
            final PackageInfo local = manager.getPackageInfo(context.getPackageName(), flags);
            @SuppressWarnings("deprecation")
            final PackageInfo downloaded = manager.getPackageArchiveInfo(output.getAbsolutePath(), flags);
            // getPackageArchiveInfo returns null when the file cannot be read as a package, and
            // that counts as a mismatch.
            if (downloaded == null || !release.matches(local.packageName, code(local),
                    signers(local), downloaded.packageName, code(downloaded), downloaded.versionName,
                    signers(downloaded))) {
                throw new IOException("APK identity mismatch");
            }
            return output;
        } catch (Throwable error) {
            output.delete();
            throw error;
        }
    }
}
