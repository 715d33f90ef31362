/*
 * Runs the SMB browser against a Samba server on a free local port, started once for the class and
 * driven through RemoteControl. One test uses the guest share to browse, fill the library, play
 * and forget a saved server. The other checks that a failed login saves nothing and that a
 * successful one stores the credentials only in encrypted form.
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
import org.robolectric.shadows.ShadowToast;

/** SMB against smbd on 127.0.0.1: share "public" for guests, "private" for viewer/secret. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = {HostDevices.ScreenSurfaceView.class, HostDevices.RealTimeAudioTrack.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmbLibraryTest {
    // Static because the server starts once in @BeforeClass and both tests build their share URLs
    // from the same port.
    private static int port;
    private final Main main = PlayerStart.launch(null).get();
    private final RemoteControl remote = new RemoteControl(main, System.out);

    @BeforeClass public static void startSamba() throws Exception {
        port = NetworkServers.port();
        NetworkServers.run("start", "smb", String.valueOf(port));
    }

    @AfterClass public static void stopSamba() throws Exception {
        NetworkServers.run("stop");
    }

    @Test
    public void guestShareBrowsesPlaysFillsLibraryAndIsForgotten() throws Exception {
        String share = "smb://127.0.0.1:" + port + "/public/";
        remote.command("click SMB / Samba");
        remote.type(share);
        remote.command("click OK");
        NetworkServers.await(remote, "b.mp4");
        String listing = remote.screen();
        // The listing must show the folder first and then the files in name order.
        assertTrue(listing, listing.indexOf("▸ Folder/") < listing.indexOf("a.mp4") && listing.indexOf("a.mp4") < listing.indexOf("b.mp4"));
        remote.command("click ▸ Folder/");
        NetworkServers.await(remote, "c.mp4");
        remote.command("click ↑  ..");
        NetworkServers.await(remote, "b.mp4");
        remote.command("click Add folder to library");
        // Adding the top folder must count three items and list c.mp4 from the subfolder, so the
        // scan reaches into subfolders.
        NetworkServers.await(remote, "1–3 / 3");
        assertTrue(remote.screen(), remote.screen().contains("c.mp4"));
        remote.command("back");
        assertTrue(remote.screen(), remote.screen().contains("Saved servers | SMB · Hold OK for more actions | " + share));
        remote.command("click " + share);
        NetworkServers.await(remote, "b.mp4");
        remote.command("click a.mp4");
        TestMedia.playing(main);
        assertEquals(share + "a.mp4", main.url);
        assertEquals(Player.STATE_READY, main.player.getPlaybackState());
        // next must move to the following file in the share, b.mp4.
        remote.command("next");
        remote.command("wait 500");
        assertEquals(share + "b.mp4", main.url);
        remote.command("back");
        remote.command("click Remove saved server");
        remote.command("click Remove");
        assertFalse(remote.screen(), remote.screen().contains("Saved servers"));
        // Removing the server must also delete its sourceAccount entry from the stored
        // preferences.
        assertFalse(main.db.contains("sourceAccount:" + share));
    }

    @Test
    public void wrongPasswordSavesNothingAndTheRightOneIsStoredEncrypted() throws Exception {
        String share = "smb://127.0.0.1:" + port + "/private/";
        remote.command("click SMB / Samba");
        remote.type(share);
        // down moves from the address field to the user name and then on to the password.
        remote.command("down");
        remote.type("viewer");
        remote.command("down");
        remote.type("wrong");
        remote.command("click OK");
        // Waits up to 15 s for the first toast, which must report the failed login.
        for (long end = System.currentTimeMillis() + 15000; ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end; ) RemoteControl.waitFor(50);
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("operation failed"));
        assertTrue(main.smbLibrary.roots().isEmpty());
        assertFalse(main.db.contains("sourceAccount:" + share));
        remote.command("up");
        remote.type("secret");
        remote.command("click OK");
        NetworkServers.await(remote, "d.mp4");
        // The stored account must be non-empty and must not hold the password as plain text, while
        // accounts.load still returns the user and password.
        assertFalse(main.db.getString("sourceAccount:" + share, "").isEmpty() || main.db.getString("sourceAccount:" + share, "").contains("secret"));
        assertArrayEquals(new String[]{"viewer", "secret"}, main.accounts.load(share));
    }
}
