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
import java.util.ArrayList;
import java.util.List;

/** The Blu-ray jobs on the test disc of TestDisc: open, play, chapters, the HDMV menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = HostDevices.ScreenSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BluRayTest {
    private static File disc;
    private final Main main = PlayerStart.launch(null).get();
    private final RemoteControl remote = new RemoteControl(main, System.out);

    private static synchronized File disc() throws Exception {
        if (disc == null) disc = TestDisc.build(new File("target/test-disc"));
        return disc;
    }

    private void open(String path) throws Exception {
        if (!remote.screen().contains("ISO / BDMV path")) remote.command("click Blu-ray · ISO / BDMV");
        remote.command("click ISO / BDMV path");
        remote.command("type " + path);
        remote.command("click OK");
        remote.command("wait 300");
    }

    @Test
    public void openListsPlaylistsLongestFirstAndSavesTheDisc() throws Exception {
        File iso = new File(disc().getParentFile(), "disc.iso");
        for (File source : new File[]{disc(), iso}) {
            open(source.getPath());
            String screen = remote.screen();
            assertTrue(screen, screen.matches("(?s).*00000 · 0:00:04 · 2 chapters.*00001 · 0:00:02 · 2 chapters.*"));
            assertTrue(main.entries("discs").contains(Uri.fromFile(source).toString()));
            remote.command("back");
        }
        assertTrue(remote.screen(), remote.screen().matches("(?s).*\\| disc .*\\| disc\\.iso.*"));
        open(new File(disc(), "BDMV/STREAM").getPath());
        assertTrue(remote.screen(), remote.screen().contains("Cannot open disc"));
    }

    @Test
    public void playlistPlaysWithVideoAndBothAudioTracks() throws Exception {
        open(disc().getPath());
        remote.command("click 00000 · 0:00:04 · 2 chapters");
        remote.command("wait 1000");
        assertEquals(Player.STATE_READY, main.player.getPlaybackState());
        List<String> types = new ArrayList<>();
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
        assertTrue(String.valueOf(main.player.getCurrentPosition()), Math.abs(main.player.getCurrentPosition() - 2000) < 100);
    }

    /** Host audio plays faster than the clock, so menu steps are watched rather than timed. */
    private boolean reaches(String url) throws Exception {
        for (int waited = 0; waited < 5000 && !url.equals(main.url); waited += 50) remote.command("wait 50");
        return url.equals(main.url);
    }

    @Test
    public void hdmvMenuStaysBehindPremiumAndRunsTheDiscProgram() throws Exception {
        open(disc().getPath());
        remote.command("click Original HDMV menu · Premium");
        remote.command("wait 4500");
        assertTrue(remote.screen(), remote.screen().contains("Original Blu-ray HDMV menus are included in Premium"));
        assertFalse(main.discMenu.active());
        assertNull(main.player);
        remote.command("back");
        // Behind the check: the test itself starts the menu. First play runs 00001, then title 1 runs 00000.
        String source = Uri.fromFile(disc()).toString();
        Method start = DiscMenu.class.getDeclaredMethod("startAuthorized", String.class, String.class);
        start.setAccessible(true);
        start.invoke(main.discMenu, source, "disc");
        assertTrue(main.url, reaches(DiscAddress.playlist(source, 1)));
        assertTrue(main.url, reaches(DiscAddress.playlist(source, 0)));
        main.player.pause();
        remote.command("menu");
        remote.command("click Blu-ray · ISO / BDMV");
        remote.command("click Disc top menu");
        assertTrue(main.url, reaches(DiscAddress.playlist(source, 1)));
    }
}
