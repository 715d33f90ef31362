/*
 * Registers WatchArtworkProvider under the package's ".artwork" authority and stores a small byte
 * array as the poster for a random token. It then checks that the provider returns exactly those
 * bytes. It also checks that the provider refuses a path-traversal path, a wrong-case token and a
 * path with an extra segment, and that it refuses a read-write open.
 */
package info.syvolix.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class WatchArtworkProviderTest {
    @Test
    public void servesStoredPosterAndRefusesMalformedToken() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(WatchArtworkProvider.class, context.getPackageName() + ".artwork");
        // A random UUID string is lowercase, which makes the uppercase form below a different,
        // unknown token.
        String token = UUID.randomUUID().toString();
        File poster = WatchArtworkProvider.file(context, token);
        // The provider's folder may not exist in a fresh app, so it is created before writing.
        poster.getParentFile().mkdirs();
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 7, 7, (byte) 0xFF, (byte) 0xD9};
        Files.write(poster.toPath(), jpeg);
        // A file beside the folder stands in for private data a crafted path might try to reach.
        Files.write(new File(context.getFilesDir(), "secret.jpg").toPath(), jpeg);

        ContentResolver resolver = context.getContentResolver();
        try (InputStream input = resolver.openInputStream(WatchArtworkProvider.uri(context, token))) {
            assertArrayEquals(jpeg, input.readAllBytes());
        }
        // "..%2Fsecret" decodes to one segment "../secret", which would name files/secret.jpg.
        for (String bad : new String[]{"/..%2Fsecret", "/" + token.toUpperCase(), "/" + token + "/x"})
            assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(
                    WatchArtworkProvider.uri(context, token).buildUpon().encodedPath(bad).build()));
        // Only reading is allowed; opening in "rw" mode raises SecurityException.
        assertThrows(SecurityException.class, () -> resolver.openFileDescriptor(
                WatchArtworkProvider.uri(context, token), "rw"));
    }
}
