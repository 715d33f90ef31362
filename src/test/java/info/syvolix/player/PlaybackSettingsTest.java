package info.syvolix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.Tracks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The playback menu's settings on the Track test clip: picture, subtitles, audio and speed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = {HostDevices.ScreenSurfaceView.class, HostDevices.FrameRetriever.class, HostDevices.SessionService.class, HostDevices.ModeSwitchingWindows.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackSettingsTest {
    private final Main main = PlayerStart.launch(null).get();
    private final RemoteControl remote = new RemoteControl(main, System.out);

    private void menu(String... items) throws Exception {
        remote.command("menu");
        for (String item : items) remote.command("click " + item);
    }

    @Test
    public void pictureSizeZoomAndSubtitleStyleApplyAndStaySavedAndDelayShiftsCues() throws Exception {
        remote.command("click Track test");
        remote.command("wait 300");
        menu("Picture size", "Picture size · Fit", "4:3");
        menu("Picture size", "Zoom · 100 %");
        remote.command("right");
        remote.command("right");
        remote.command("click OK");
        menu("Subtitle style", "Size", "38 sp");
        menu("Subtitle style", "Color", "Yellow");
        menu("Subtitles", "English");
        menu("Audio and speed", "Subtitle delay", "1000 ms");
        main.player.seekTo(0);
        while (main.sub.length() == 0 && main.player.getCurrentPosition() < 3000) remote.command("wait 20");
        assertEquals("Track test subtitle", main.sub.getText().toString());
        assertTrue(main.player.getCurrentPosition() + " at the cue", main.player.getCurrentPosition() >= 1450);
        assertEquals(38 * main.getResources().getDisplayMetrics().scaledDensity, main.sub.getTextSize(), 1);
        assertEquals(0xFFFFE69A, main.sub.getCurrentTextColor());
        FrameLayout.LayoutParams first = (FrameLayout.LayoutParams) main.activeSurface.getLayoutParams();
        assertEquals(first.width + "x" + first.height, 4f / 3f, first.width / (float) first.height, 0.01f);
        remote.command("back");
        remote.command("click Track test");
        remote.command("wait 1000");
        FrameLayout.LayoutParams picture = (FrameLayout.LayoutParams) main.activeSurface.getLayoutParams();
        assertEquals(4f / 3f, picture.width / (float) picture.height, 0.01f);
        assertEquals(1.1f, main.activeSurface.getScaleX(), 0.001f);
        assertEquals(3, main.db.getInt("subSize", 1));
    }

    @Test
    public void languagesChooseTracksAudioSyncShiftsVideoAndSpeedPlaysFaster() throws Exception {
        remote.command("click Track test");
        menu("Audio and speed", "Audio language · Auto", "Russian");
        menu("Audio and speed", "Subtitle language · Auto", "English");
        remote.command("wait 300");
        assertEquals("ru", selected(C.TRACK_TYPE_AUDIO));
        assertEquals("en", selected(C.TRACK_TYPE_TEXT));
        menu("Audio and speed", "Audio sync · 0 ms", "Enter exact value");
        remote.command("type 500");
        remote.command("click OK");
        remote.command("click Close");
        ShadowLog.clear();
        main.player.seekTo(0);
        remote.command("wait 1500");
        String trace = ShadowLog.getLogsForTag("TZAudioSync").stream().map(item -> item.msg).filter(m -> m.contains("delayMs=500")).findFirst().orElse("");
        Matcher lead = Pattern.compile("audioMinusVideoUs=(-?\\d+)").matcher(trace);
        assertTrue(trace, lead.find());
        assertEquals(500_000, Long.parseLong(lead.group(1)), 50_000);
        menu("Audio and speed", "Playback speed · 1×", "1.5×");
        main.player.seekTo(0);
        remote.command("wait 300");
        long start = main.player.getCurrentPosition();
        remote.command("wait 1000");
        assertEquals(1.5f, main.player.getPlaybackParameters().speed, 0f);
        assertEquals(1500, main.player.getCurrentPosition() - start, 150);
    }

    private String selected(int type) {
        for (Tracks.Group group : main.player.getCurrentTracks().getGroups())
            if (group.getType() == type && group.isSelected()) return group.getMediaTrackGroup().getFormat(0).language;
        return null;
    }
}
