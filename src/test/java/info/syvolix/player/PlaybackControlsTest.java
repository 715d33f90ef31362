/*
 * Tests playback controls on generated clips: seeking with a preview, session state, resume from
 * history, the sleep timer, bookmarks, the A–B loop and frame-rate matching. Each test sets the
 * main and remote fields itself, through open for a local file or through a plain launch for the
 * home page. Time moves by real waits, or by idling the main looper for the sleep timer.
 */
package info.syvolix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import android.os.Looper;

import androidx.media3.common.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Playing a file from the start: the transport bar, the display, resume and the session tools. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = {HostDevices.ScreenSurfaceView.class, HostDevices.FrameRetriever.class, HostDevices.SessionService.class, HostDevices.ModeSwitchingWindows.class, HostDevices.RealTimeAudioTrack.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackControlsTest {
    private Main main;
    private RemoteControl remote;

    // Copies a generated 24 fps clip of the given length into a fresh temporary folder and opens
    // it with an ACTION_VIEW intent on its file URI. The activity is stored only once it is
    // playing.
    private void open(int seconds) throws Exception {
        File clip = new File(Files.createTempDirectory("clip").toFile(), "c.mp4");
        Files.copy(TestMedia.clip("c.mp4", seconds, 24).toPath(), clip.toPath());
        main = TestMedia.playing(PlayerStart.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(clip))).get());
        remote = new RemoteControl(main, System.out);
    }

    @Test
    public void transportSeeksByTheChosenStepWithAPreviewAndReportsToTheSession() throws Exception {
        open(20);
        remote.command("menu");
        remote.command("click Seek and repeat");
        remote.command("click Seek interval");
        remote.command("click 5 s");
        remote.command("ok");
        assertTrue(remote.screen(), remote.screen().contains("c.mp4"));
        remote.command("pause");
        assertFalse(main.player.getPlayWhenReady());
        // Pause must also reach the media session that the shadow service records.
        assertEquals(PlaybackState.STATE_PAUSED, HostDevices.SessionService.activeState().getState());
        // Taken while paused, so the 5 s step can be checked exactly after confirming.
        long start = main.player.getCurrentPosition();
        remote.command("ff");
        // The preview image loads after ff, so the test waits for it before checking the label.
        TestMedia.until(() -> previewFrame(main.frame) != null);
        assertTrue(remote.screen(), remote.screen().contains("+5 s"));
        assertNotNull(previewFrame(main.frame));
        remote.command("ok");
        // Confirming the preview jumps exactly one chosen step from the paused position, within
        // 100 ms.
        assertEquals(start + 5000, main.player.getCurrentPosition(), 100);
        remote.command("playpause");
        TestMedia.playing(main);
        assertEquals(PlaybackState.STATE_PLAYING, HostDevices.SessionService.activeState().getState());
        remote.command("menu");
        remote.command("click File information");
        // The file information must name the decoder that the host device reports.
        assertTrue(remote.screen(), remote.screen().contains("host.avc.decoder"));
    }

    @Test
    public void leavingSavesThePositionHistoryResumesItAndTheEndMarksItWatched() throws Exception {
        main = PlayerStart.launch(null).get();
        remote = new RemoteControl(main, System.out);
        try (TestMedia media = new TestMedia()) {
            String url = media.serve("/Resume.mp4", TestMedia.clip("a.mp4", 6, 24));
            remote.command("click HTTP / HTTPS");
            remote.command("type " + url);
            remote.command("click OK");
            // Waiting until 2.5 s leaves a margin for the saved position, which must be at least 2
            // s.
            TestMedia.until(() -> main.player.getCurrentPosition() >= 2500);
            remote.command("back");
            // The position is stored under pos: followed by the URL, with 0 when absent.
            long saved = main.db.getLong("pos:" + url, 0);
            assertTrue(saved >= 2000);
            remote.command("click Manage history");
            remote.command("click Resume.mp4");
            remote.command("wait 200");
            assertEquals(url, main.url);
            // Reopening from history must start at or after the saved position.
            assertTrue(main.player.getCurrentPosition() >= saved);
            TestMedia.until(() -> main.player.getPlaybackState() == Player.STATE_ENDED);
            remote.command("back");
            // Playing through to the end marks the entry as watched in the history list.
            assertTrue(remote.screen(), remote.screen().contains("✓  Resume.mp4"));
        }
    }

    @Test
    public void sleepTimerPausesLoopReturnsToAAndBookmarkIsGoneBackTo() throws Exception {
        open(20);
        remote.command("menu");
        remote.command("click Bookmarks and playlists");
        remote.command("click Sleep timer");
        remote.command("click 15 min");
        // Fourteen minutes of looper time must leave playback running. One more minute reaches the
        // 15-minute timer and pauses.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        assertTrue(main.player.getPlayWhenReady());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertFalse(main.player.getPlayWhenReady());
        main.player.seekTo(2000);
        remote.command("menu");
        remote.command("click Bookmarks and playlists");
        remote.command("click Bookmarks");
        // Taken while paused, so it is the position that the bookmark records.
        long marked = main.player.getCurrentPosition();
        remote.command("click Bookmark current position");
        remote.command("click OK");
        remote.command("back");
        remote.command("ff");
        remote.command("ok");
        assertTrue(main.player.getCurrentPosition() > marked + 5000);
        remote.command("menu");
        remote.command("click Bookmarks and playlists");
        remote.command("click Bookmarks");
        // The bookmark made near 2 s is found by the start of its time label.
        remote.command("click 0:00:0");
        remote.command("click Go to position");
        // Going back to the bookmark must land within 50 ms of the recorded position.
        assertEquals(marked, main.player.getCurrentPosition(), 50);
        main.player.seekTo(1000);
        remote.command("play");
        remote.command("menu");
        remote.command("click Bookmarks and playlists");
        remote.command("click A–B");
        remote.command("click A   ·   Set start here");
        remote.command("wait 3000");
        // B is set about 3 s after A, which is near 1 s.
        long b = main.player.getCurrentPosition();
        remote.command("click B   ·   Set end here");
        remote.command("wait 1500");
        long position = main.player.getCurrentPosition();
        // After 1.5 s past B, the loop must have sent playback back inside A–B, so the position
        // lies above 1000 ms and below B.
        assertTrue(position + " after the loop to B " + b, position > 1000 && position < b);
    }

    @Test
    public void matchFrameRateSwitchesTheDisplayTo24HzForA24FpsClipAndBackRestoresIt() throws Exception {
        main = PlayerStart.launch(null).get();
        remote = new RemoteControl(main, System.out);
        remote.command("click Track test");
        remote.command("menu");
        remote.command("click Display and AFR");
        remote.command("click Match frame rate · Off");
        // Turns on frame-rate matching with HDMI mode switching, which the later URL playback
        // relies on.
        remote.command("click Switch HDMI mode · brief blackout possible");
        // Choosing reopens the display settings: Back closes them, then leaves the Track test.
        remote.command("back");
        remote.command("back");
        try (TestMedia media = new TestMedia()) {
            String url = media.serve("/film24.mp4", TestMedia.clip("c.mp4", 20, 24));
            remote.command("click HTTP / HTTPS");
            remote.command("type " + url);
            remote.command("click OK");
            TestMedia.playing(main);
            // A 24 fps clip must move the display to 24 Hz, and the window must ask for the mode
            // now current.
            assertEquals(24f, main.getWindowManager().getDefaultDisplay().getRefreshRate(), 0.01f);
            assertEquals(main.getWindowManager().getDefaultDisplay().getMode().getModeId(), main.getWindow().getAttributes().preferredDisplayModeId);
            assertTrue(main.player.isPlaying());
            remote.command("back");
            // Leaving playback clears the preferred mode to 0 and returns the display to 60 Hz.
            assertEquals(0, main.getWindow().getAttributes().preferredDisplayModeId);
            assertEquals(60f, main.getWindowManager().getDefaultDisplay().getRefreshRate(), 0.01f);
        }
    }

    // Depth-first search for the first shown ImageView whose drawable is a bitmap exactly 135 px
    // high. Returns null when no view in the tree matches.
    private static ImageView previewFrame(View view) {
        if (view instanceof ImageView && view.isShown() && ((ImageView) view).getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap().getHeight() == 135) return (ImageView) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            ImageView found = previewFrame(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
