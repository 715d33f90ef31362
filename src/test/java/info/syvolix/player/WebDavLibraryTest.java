/*
 * Drives the player through RemoteControl's text commands against a WebDAV server that
 * NetworkServers starts once for the whole class on an http and an https port, with the JVM
 * trusting the https side through trust.jks. The first test opens an open http folder, plays
 * a.mp4, moves on to b.mp4, and adds b.mp4 to the library. It then signs in to the https folder
 * and checks that the stored account hides the name and password yet loads back intact. The second
 * test signs in and plays, forgets the account, relaunches, and expects a sign-in dialog. It then
 * saves a folder that it deletes and expects the HTTP 404 reconnect offer.
 */
package info.syvolix.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.Player;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** WebDAV against apache2 + mod_dav on 127.0.0.1: http for anyone, https with the test CA for viewer/secret. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = {HostDevices.ScreenSurfaceView.class, HostDevices.RealTimeAudioTrack.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebDavLibraryTest {
    private static int http, https;
    // JUnit 4 makes a new instance for each test method, so every test drives its own freshly
    // launched Main and RemoteControl.
    private final Main main = PlayerStart.launch(null).get();
    private final RemoteControl remote = new RemoteControl(main, System.out);

    @BeforeClass public static void startApache() throws Exception {
        http = NetworkServers.port();
        https = NetworkServers.port();
        NetworkServers.run("start", "webdav", String.valueOf(http), String.valueOf(https));
        // Points the JVM's default trust store at the server's test CA so that the https folder
        // can be read; stopApache clears it again before stopping the server.
        System.setProperty("javax.net.ssl.trustStore", NetworkServers.DIR + "/trust.jks");
    }

    @AfterClass public static void stopApache() throws Exception {
        System.clearProperty("javax.net.ssl.trustStore");
        NetworkServers.run("stop");
    }

    // Fills the dialog's fields in order: the folder address, then the name, then the password,
    // moving down between them. It then waits until d.mp4 is listed, so callers may assume the
    // private folder is open.
    private void signIn(String folder) throws Exception {
        remote.type(folder);
        remote.command("down");
        remote.type("viewer");
        remote.command("down");
        remote.type("secret");
        remote.command("click OK");
        NetworkServers.await(remote, "d.mp4");
    }

    @Test
    public void anonymousFolderPlaysAndAddsAndSignedInCredentialsAreEncrypted() throws Exception {
        String folder = "http://127.0.0.1:" + http + "/public/";
        remote.command("click WebDAV");
        remote.type(folder);
        remote.command("click OK");
        // The listing must show b.mp4 before the test goes on, because the later next command
        // expects b.mp4 to follow a.mp4.
        NetworkServers.await(remote, "b.mp4");
        assertTrue(remote.screen(), remote.screen().contains("▸  Folder"));
        remote.command("click a.mp4");
        remote.command("click Play");
        TestMedia.playing(main);
        assertEquals(folder + "a.mp4", main.url);
        assertEquals(Player.STATE_READY, main.player.getPlaybackState());
        // After next and a wait, main.url must have moved from a.mp4 to b.mp4 in the same folder.
        remote.command("next");
        remote.command("wait 500");
        assertEquals(folder + "b.mp4", main.url);
        remote.command("back");
        remote.command("click b.mp4");
        remote.command("click Add to library");
        assertTrue(main.entries("lib").contains(folder + "b.mp4"));
        remote.command("back");
        remote.command("click WebDAV");
        remote.command("click Add server");
        String secure = "https://127.0.0.1:" + https + "/private/";
        signIn(secure);
        // The account is stored under "sourceAccount:" plus the folder URL. It must be non-empty
        // and must contain neither the name nor the password in the clear, while accounts.load
        // still returns both.
        String stored = main.db.getString("sourceAccount:" + secure, "");
        assertFalse(stored, stored.isEmpty() || stored.contains("secret") || stored.contains("viewer"));
        assertArrayEquals(new String[]{"viewer", "secret"}, main.accounts.load(secure));
    }

    @Test
    public void privateItemAsksToSignInWhenCredentialsAreGoneAndMissingFolderOffersReconnect() throws Exception {
        String secure = "https://127.0.0.1:" + https + "/private/";
        remote.command("click WebDAV");
        signIn(secure);
        remote.command("click d.mp4");
        remote.command("click Play");
        remote.command("wait 1000");
        assertEquals(Player.STATE_READY, main.player.getPlaybackState());
        remote.command("back");
        remote.command("back");
        // With the account forgotten, a second Main launched afterwards must open the sign-in
        // dialog for the https folder when d.mp4 is clicked.
        main.accounts.forget(secure);
        Main again = PlayerStart.launch(null).get();
        RemoteControl home = new RemoteControl(again, System.out);
        home.command("click d.mp4");
        assertTrue(home.screen(), home.screen().startsWith("[dialog] | Sign in to WebDAV | " + secure));

        // mkdir returns false if the folder already exists, so a gone folder left over from an
        // earlier run fails the test here.
        File gone = new File(NetworkServers.DIR, "media/gone");
        assertTrue(gone.mkdir());
        String folder = "http://127.0.0.1:" + http + "/gone/";
        home.command("back");
        home.command("click WebDAV");
        home.command("click Add server");
        home.type(folder);
        home.command("click OK");
        // Polls the screen for up to 15 s of wall time and then simply falls through; the
        // assertion after the reconnect poll is what fails on a timeout.
        for (long end = System.currentTimeMillis() + 15000; !home.screen().contains("No folders or videos") && System.currentTimeMillis() < end; ) RemoteControl.waitFor(50);
        // Deleting the folder while its entry stays saved makes the next visit get HTTP 404 from
        // the server.
        assertTrue(gone.delete());
        home.command("back");
        home.command("click " + folder);
        for (long end = System.currentTimeMillis() + 15000; !home.screen().contains("Reconnect") && System.currentTimeMillis() < end; ) RemoteControl.waitFor(50);
        assertTrue(home.screen(), home.screen().contains("Could not read folder · HTTP 404 | Reconnect"));
    }
}
