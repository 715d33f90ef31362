/*
 * Drives the app under Robolectric through RemoteControl, which clicks labels, types text, waits
 * and returns the screen as text. All tests use one disc tree that is built once and shared. Each
 * test gets a fresh Main, opens a disc by typing its path, and then checks the screen, the saved
 * disc entries or the player. The SMB test serves the same tree through an smbd process that it
 * starts and stops itself.
 */
package info.syvolix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Blu-ray discs on the test disc of TestDisc: open, play, chapters, SMB, the HDMV menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = {HostDevices.ScreenSurfaceView.class, HostDevices.RealTimeAudioTrack.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BluRayTest {
    // Built on first use and reused by later tests in the same run; disc() is synchronized so the
    // tree is built only once.
    private static File disc;
    // JUnit makes a new instance for each test, so each test launches its own Main.
    private final Main main = PlayerStart.launch(null).get();
    private final RemoteControl remote = new RemoteControl(main, System.out);

    private static synchronized File disc() throws Exception {
        if (disc == null) disc = TestDisc.build(new File("target/test-disc"));
        return disc;
    }

    private void open(String path) throws Exception {
        // The path field shows only after the Blu-ray entry is chosen, so that entry is clicked
        // unless the field is already on screen.
        if (!remote.screen().contains("ISO / BDMV path")) remote.command("click Blu-ray · ISO / BDMV");
        remote.command("click ISO / BDMV path");
        remote.command("type " + path);
        remote.command("click OK");
        // A fixed pause for the disc to open before the screen is read.
        remote.command("wait 300");
    }

    @Test
    public void openListsPlaylistsLongestFirstAndSavesTheDisc() throws Exception {
        // The ISO is expected beside the folder, and both forms must open the same way.
        File iso = new File(disc().getParentFile(), "disc.iso");
        for (File source : new File[]{disc(), iso}) {
            open(source.getPath());
            String screen = remote.screen();
            // (?s) lets .* cross lines; playlist 00000 at 4 s must be listed above 00001 at 2 s.
            assertTrue(screen, screen.matches("(?s).*00000 · 0:00:04 · 2 chapters.*00001 · 0:00:02 · 2 chapters.*"));
            assertTrue(main.entries("discs").contains(Uri.fromFile(source).toString()));
            remote.command("back");
        }
        // The disc list must show both the folder and the ISO after the two opens.
        assertTrue(remote.screen(), remote.screen().matches("(?s).*\\| disc .*\\| disc\\.iso.*"));
        // A folder inside BDMV is not a disc root, so it is refused.
        open(new File(disc(), "BDMV/STREAM").getPath());
        assertTrue(remote.screen(), remote.screen().contains("Cannot open disc"));
        // A file address with user info opens the disc, but no playlist address can carry it.
        remote.command("back");
        open("file://viewer@localhost" + disc().getAbsolutePath());
        assertTrue(remote.screen(), remote.screen().contains("Cannot open disc"));
        // Neither refused open was saved, so the list still has two entries.
        assertEquals(2, main.entries("discs").size());
    }

    @Test
    public void playlistPlaysWithVideoAndBothAudioTracks() throws Exception {
        open(disc().getPath());
        remote.command("click 00000 · 0:00:04 · 2 chapters");
        // Pausing before the wait lets the player settle without playback moving on.
        main.player.pause();
        remote.command("wait 1000");
        assertNull(main.player.getPlayerError());
        assertEquals(Player.STATE_READY, main.player.getPlaybackState());
        List<String> types = new ArrayList<>();
        // Text tracks are left out, and a group counts only if its first track is supported.
        for (Tracks.Group group : main.player.getCurrentTracks().getGroups())
            if (group.getType() != C.TRACK_TYPE_TEXT && group.isTrackSupported(0)) types.add(group.getMediaTrackGroup().getFormat(0).sampleMimeType);
        assertTrue(types.toString(), types.contains("video/avc") && types.contains("audio/raw") && types.contains("audio/ac3"));
    }

    @Test
    public void chapterDialogSeeksToTheChosenChapter() throws Exception {
        open(disc().getPath());
        remote.command("click 00000 · 0:00:04 · 2 chapters");
        remote.command("wait 500");
        main.player.pause();
        remote.command("menu");
        remote.command("click Blu-ray · ISO / BDMV");
        remote.command("wait 200");
        assertTrue(remote.screen(), remote.screen().contains("Chapter 1 · 0:00:00"));
        remote.command("click Chapter 2 · 0:00:02");
        remote.command("wait 300");
        // Chapter 2 starts at 2 s, so the position must be within 100 ms of 2000.
        assertTrue(String.valueOf(main.player.getCurrentPosition()), Math.abs(main.player.getCurrentPosition() - 2000) < 100);
    }

    /** Menu steps are watched rather than timed. */
    private boolean reaches(String url) throws Exception {
        // Polls every 50 ms for at most 5 s and reports whether the address was reached.
        for (int waited = 0; waited < 5000 && !url.equals(main.url); waited += 50) remote.command("wait 50");
        return url.equals(main.url);
    }

    @Test
    public void hdmvMenuStaysBehindPremiumAndRunsTheDiscProgram() throws Exception {
        open(disc().getPath());
        remote.command("click Original HDMV menu · Premium");
        remote.command("wait 4500");
        assertTrue(remote.screen(), remote.screen().contains("Original Blu-ray HDMV menus are included in Premium"));
        // The notice was shown instead of the menu, so no menu is active and no player exists.
        assertFalse(main.discMenu.active());
        assertNull(main.player);
        remote.command("back");
        // Behind the check: the test itself starts the menu. First play runs 00001, then title 1 runs 00000.
        String source = Uri.fromFile(disc()).toString();
        // startAuthorized is not public, so it is reached by reflection with the disc's file URI
        // and "disc".
        Method start = DiscMenu.class.getDeclaredMethod("startAuthorized", String.class, String.class);
        start.setAccessible(true);
        start.invoke(main.discMenu, source, "disc");
        assertTrue(main.url, reaches(DiscAddress.playlist(source, 1)));
        assertTrue(main.url, reaches(DiscAddress.playlist(source, 0)));
        main.player.pause();
        remote.command("menu");
        remote.command("click Blu-ray · ISO / BDMV");
        // The top menu leads back to playlist 1.
        remote.command("click Disc top menu");
        assertTrue(main.url, reaches(DiscAddress.playlist(source, 1)));
    }

    @Test
    public void smbShareOpensAsBluRayDisc() throws Exception {
        try (Samba samba = new Samba(disc())) {
            remote.command("click SMB / Samba");
            remote.command("type smb://127.0.0.1:" + samba.port + "/disc/");
            remote.command("click OK");
            // shows polls every 100 ms for up to 10 s rather than waiting a fixed time.
            assertTrue(remote.screen(), shows("Open Blu-ray disc"));
            remote.command("click Open Blu-ray disc");
            assertTrue(remote.screen(), shows("00000 · 0:00:04 · 2 chapters"));
        }
    }

    private boolean shows(String text) throws Exception {
        for (int waited = 0; waited < 10000 && !remote.screen().contains(text); waited += 100) remote.command("wait 100");
        return remote.screen().contains(text);
    }

    /** Debian's smbd on 127.0.0.1 at a spare port, sharing a folder to guests as "disc". */
    private static final class Samba implements AutoCloseable {
        final int port;
        private final File state = Files.createTempDirectory("bluray-smb").toFile();
        private final Process process;

        Samba(File folder) throws Exception {
            // Binding port 0 picks a free loopback port, which is released again before smbd binds
            // it.
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { port = socket.getLocalPort(); }
            // smbd listens on loopback only, runs without NetBIOS and maps unknown users to the
            // guest account.
            StringBuilder config = new StringBuilder("[global]\nsmb ports = " + port + "\ninterfaces = 127.0.0.1\n"
                    + "bind interfaces only = yes\ndisable netbios = yes\nmap to guest = Bad User\nload printers = no\n"
                    + "printcap name = /dev/null\nlog file = " + state + "/log\n");
            // Every directory smbd writes to goes into the temp folder, so it needs no system
            // paths.
            for (String directory : new String[]{"pid directory", "lock directory", "state directory", "cache directory", "private dir", "ncalrpc dir"})
                config.append(directory).append(" = ").append(state).append('\n');
            // Guests read the shared folder as the user running the test.
            config.append("[disc]\npath = ").append(folder.getAbsolutePath()).append("\nread only = yes\nguest ok = yes\nforce user = ")
                    .append(System.getProperty("user.name")).append('\n');
            File file = new File(state, "smb.conf");
            Files.writeString(file.toPath(), config);
            // --foreground keeps smbd a child of this process, so close can stop it and wait for
            // it.
            process = new ProcessBuilder("smbd", "--foreground", "--configfile=" + file)
                    .redirectErrorStream(true).redirectOutput(new File(state, "out")).start();
            // Tries a connection every 100 ms. After about 100 failures, or if smbd exits, it
            // cleans up and fails.
            for (int tries = 0; ; tries++) {
                try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), port)) { break; } catch (Exception notYet) {
                    if (tries > 100 || !process.isAlive()) { close(); throw new IllegalStateException("smbd did not start"); }
                    Thread.sleep(100);
                }
            }
        }

        @Override public void close() throws Exception {
            // Child processes are stopped first, then smbd itself.
            process.descendants().forEach(ProcessHandle::destroy);
            process.destroy();
            process.waitFor();
            // Reverse order deletes files before the folders that hold them.
            try (var files = Files.walk(state.toPath())) { files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete()); }
        }
    }
}
