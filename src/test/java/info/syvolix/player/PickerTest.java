/*
 * Tests the home page pickers against a temporary folder served as the document tree: opening one
 * file, indexing a folder, entering an HTTP URL and loading a subtitle during playback. The
 * constructor builds films/First.mp4, films/Second.mkv and films/subs.srt and installs that
 * folder, so pick commands name paths relative to it.
 */
package info.syvolix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The home page's pickers: Open file, Index folder, HTTP / HTTPS, and SRT / WebVTT during playback. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = {HostDevices.ScreenSurfaceView.class, HostDevices.FrameRetriever.class, HostDevices.SessionService.class, HostDevices.ModeSwitchingWindows.class, HostDevices.RealTimeAudioTrack.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickerTest {
    // Launched while the test instance is built, so each test has its own activity and picker
    // folder.
    private final Main main = PlayerStart.launch(null).get();
    private final RemoteControl remote = new RemoteControl(main, System.out);
    private final File folder;

    public PickerTest() throws Exception {
        folder = Files.createTempDirectory("picked").toFile();
        new File(folder, "films").mkdir();
        // Both videos are copies of the same 6 s, 24 fps clip; only their names and extensions
        // differ.
        Files.copy(TestMedia.clip("a.mp4", 6, 24).toPath(), new File(folder, "films/First.mp4").toPath());
        Files.copy(TestMedia.clip("a.mp4", 6, 24).toPath(), new File(folder, "films/Second.mkv").toPath());
        // A single SRT cue shown from 1 s to 3 s, whose text the subtitle test waits for.
        Files.writeString(new File(folder, "films/subs.srt").toPath(), "1\n00:00:01,000 --> 00:00:03,000\nPicked cue\n");
        SystemPicker.Documents.install(folder);
    }

    @Test
    public void openFilePlaysAndJoinsTheLibraryAndIndexFolderScansATree() throws Exception {
        remote.command("click Open file");
        remote.command("pick films/First.mp4");
        // Waits until playback is running before the title is checked.
        TestMedia.playing(main);
        assertEquals("First.mp4", main.title);
        remote.command("back");
        remote.command("click My movies");
        // The library fills in after the pick, so the test waits for the entry before asserting.
        TestMedia.until(() -> remote.screen().contains("First"));
        assertTrue(remote.screen(), remote.screen().contains("First"));
        remote.command("back");
        remote.command("click Index folder");
        remote.command("pick films");
        // Picking the folder indexes the whole tree, which brings in Second.mkv, never opened on
        // its own.
        TestMedia.until(() -> remote.screen().contains("Second"));
        assertTrue(remote.screen(), remote.screen().contains("Second"));
    }

    @Test
    public void urlPlaysUnlessItCarriesUserInfoAndAPickedSubtitleShowsItsCue() throws Exception {
        try (TestMedia media = new TestMedia()) {
            String url = media.serve("/web.mp4", TestMedia.clip("a.mp4", 6, 24));
            remote.command("click HTTP / HTTPS");
            // The same URL with a user name and password in it must be refused with a toast,
            // before any player exists.
            remote.command("type " + url.replace("http://", "http://user:secret@"));
            remote.command("click OK");
            assertEquals(main.getString(R.string.http_url_required), ShadowToast.getTextOfLatestToast());
            assertEquals(null, main.player);
            remote.command("click HTTP / HTTPS");
            remote.command("type " + url);
            remote.command("click OK");
            // Lets the player start on the plain URL before main.url is checked.
            remote.command("wait 300");
            assertEquals(url, main.url);
            remote.command("menu");
            remote.command("click SRT / WebVTT");
            remote.command("pick films/subs.srt");
            // The cue must appear on screen after the SRT is picked from the same tree as the
            // videos.
            TestMedia.until(() -> remote.screen().contains("Picked cue"));
            assertTrue(remote.screen(), remote.screen().contains("Picked cue"));
        }
    }
}
