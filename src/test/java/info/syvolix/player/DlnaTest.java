package info.syvolix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

/** Settings → "DLNA / UPnP" and "DLNA · LAN" during playback, with the DlnaRenderer stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = HostDevices.ScreenSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DlnaTest {

    @Test
    public void rendererFoundOnLanOrEnteredByHandIsSavedAndNonHttpRefused() throws Exception {
        // ssdp.address (host.jvm) sends the search to 127.0.0.1:1900, never to the multicast group.
        assertEquals("127.0.0.1", System.getProperty("ssdp.address"));
        try (DlnaRenderer renderer = new DlnaRenderer(new InetSocketAddress("127.0.0.1", 1900))) {
            Main main = PlayerStart.launch(null).get();
            RemoteControl remote = new RemoteControl(main, System.out);
            remote.command("click Settings");
            remote.command("click DLNA / UPnP");
            remote.command("click Find on LAN");
            TestMedia.await(remote, () -> remote.screen().contains("[dialog] | DLNA | MediaRenderer · 127.0.0.1"));
            remote.command("click MediaRenderer · 127.0.0.1");
            assertEquals(renderer.description(), main.db.getString("renderer", ""));
            main.db.edit().remove("renderer").commit();
            remote.command("click DLNA / UPnP");
            remote.command("click Device description URL");
            remote.command("type " + renderer.description());
            remote.command("click OK");
            assertEquals("DLNA URL ✓", ShadowToast.getTextOfLatestToast());
            assertEquals(renderer.description(), main.db.getString("renderer", ""));
            remote.command("click DLNA / UPnP");
            remote.command("click Device description URL");
            remote.command("type ftp://192.0.2.10/description.xml");
            remote.command("click OK");
            assertEquals("Enter an http:// or https:// URL", ShadowToast.getTextOfLatestToast());
            assertEquals(renderer.description(), main.db.getString("renderer", ""));
        }
    }

    /**
     * The media URL names 192.0.2.10, a reserved address nothing contacts: the renderer never
     * fetches it and local playback reaches the clip through an http proxy on 127.0.0.1.
     */
    @Test
    public void dlnaDuringPlaybackSendsUrlThenPlayAndPausesLocalPlayback() throws Exception {
        File clip = TestMedia.clip("movie.mp4", 10, 10);
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, clip.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(clip.toPath(), out);
            }
        });
        proxy.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
        try (DlnaRenderer renderer = new DlnaRenderer(null)) {
            SharedPreferences db = RuntimeEnvironment.getApplication().getSharedPreferences("library", 0);
            db.edit().putString("renderer", renderer.description()).commit();
            String url = "http://192.0.2.10/movie.mp4";
            Main main = PlayerStart.launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/mp4")).get();
            RemoteControl remote = new RemoteControl(main, System.out);
            TestMedia.await(remote, () -> main.player.getCurrentPosition() > 1000);
            remote.command("menu");
            remote.command("click DLNA · LAN");
            TestMedia.await(remote, () -> "Playing via DLNA".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(List.of("SetAVTransportURI " + url, "Play"), renderer.actions());
            assertFalse(main.player.getPlayWhenReady());

            renderer.fail(500);
            main.player.play();
            remote.command("menu");
            remote.command("click DLNA · LAN");
            TestMedia.await(remote, () -> "IOException: operation failed".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(main.player.getPlayWhenReady());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            proxy.stop(0);
        }
    }
}
