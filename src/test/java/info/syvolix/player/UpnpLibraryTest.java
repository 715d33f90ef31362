/*
 * Drives the UPnP screens against a real minidlna, which NetworkServers starts once per class on a
 * free port. The test checks SSDP discovery, entering a description URL, paging through a large
 * folder, adding one clip to the library and playing another. It then restarts minidlna with an
 * extra file so the folder's items get new URLs. Finally it checks that the saved library entry
 * still plays under its new URL and is recorded under an upnp.item key.
 */
package info.syvolix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.Player;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** UPnP against minidlna on 127.0.0.1, found by SSDP through -Dssdp.address=127.0.0.1 (host.jvm). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = {HostDevices.ScreenSurfaceView.class, HostDevices.RealTimeAudioTrack.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpnpLibraryTest {
    private static int port;
    // Each test gets a fresh Main launched with no intent, opening the start screen.
    private final Main main = PlayerStart.launch(null).get();
    private final RemoteControl remote = new RemoteControl(main, System.out);

    @BeforeClass public static void startMinidlna() throws Exception {
        port = NetworkServers.port();
        // The same "start" call runs again later with the same port to restart the server over a
        // changed folder.
        NetworkServers.run("start", "upnp", String.valueOf(port));
    }

    @AfterClass public static void stopMinidlna() throws Exception {
        NetworkServers.run("stop");
    }

    @Test
    public void serverIsDiscoveredBrowsesPagesPlaysAddsAndReplaysAtItsNewUrl() throws Exception {
        String description = "http://127.0.0.1:" + port + "/rootDesc.xml";
        remote.command("click UPnP server");
        remote.command("click Discover on LAN");
        // Discovery counts as done once the device shows as host:port; Cancel then leaves the list
        // so the URL can be typed instead.
        NetworkServers.await(remote, "127.0.0.1:" + port);
        remote.command("click Cancel");
        remote.command("click UPnP server");
        remote.command("click Enter device description URL");
        remote.type(description);
        remote.command("click OK");
        NetworkServers.await(remote, "▸ many");
        remote.command("click ▸ many");
        // The first page ends at clip40 followed by Next page; the second page includes clip45 and
        // Previous page.
        NetworkServers.await(remote, "▷ clip40 | Next page");
        remote.command("click Next page");
        NetworkServers.await(remote, "▷ clip45 | Previous page");
        remote.command("click ▷ clip43");
        remote.command("click Add to library");
        // Exactly one library entry exists, and its URL is kept for comparison after the restart.
        assertEquals(1, main.entries("lib").size());
        String saved = main.entries("lib").iterator().next();
        remote.command("click ▷ clip44");
        remote.command("click Play");
        TestMedia.playing(main);
        assertEquals(Player.STATE_READY, main.player.getPlaybackState());
        // Leaves playback and the browse screens before the server restarts.
        remote.command("back");
        remote.command("click Back");
        remote.command("click Back");
        remote.command("click Cancel");

        // One more file scanned before "many" moves every clip of it to a new URL.
        Path extra = Paths.get(NetworkServers.DIR, "media/public/0.mp4");
        Files.createLink(extra, Paths.get(NetworkServers.DIR, "media/clip.mp4"));
        try {
            NetworkServers.run("start", "upnp", String.valueOf(port));
        } finally {
            // The link is removed in every case, so later runs start from the original media set.
            Files.delete(extra);
        }
        remote.command("click My movies");
        remote.command("click clip43");
        remote.command("click Play");
        // Waits up to 15 s for the title to become clip43, so the checks below cannot pass on the
        // earlier clip44 playback.
        for (long end = System.currentTimeMillis() + 15000; !"clip43".equals(main.title) && System.currentTimeMillis() < end; ) RemoteControl.waitFor(50);
        TestMedia.playing(main);
        assertEquals(Player.STATE_READY, main.player.getPlaybackState());
        // The URL must differ from the saved one and be known as a UPnP item, so the entry was
        // resolved again rather than played at its old URL.
        assertTrue(main.url, !main.url.equals(saved) && main.db.contains("upnp.item:" + main.url));
    }
}
