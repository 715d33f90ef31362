/*
 * Tests the playback menu's picture, subtitle, audio and speed settings, mostly on the Track test
 * clip. Every buffer that the shadow AudioTrack receives is appended to a per-track stream in
 * written. menu clears written before each change, so level and the speed check measure only
 * output produced after it. Audio levels are compared as RMS ratios against a stereo reference
 * measured first.
 */
package info.syvolix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.AudioTrack;
import android.net.Uri;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The playback menu's settings on the Track test clip: picture, subtitles, audio and speed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = {HostDevices.ScreenSurfaceView.class, HostDevices.FrameRetriever.class, HostDevices.SessionService.class, HostDevices.ModeSwitchingWindows.class, HostDevices.RealTimeAudioTrack.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackSettingsTest {
    // Tracks are keyed in order of their first write, so the last key is the newest output. The
    // map is synchronized because listener writes and test reads touch it together.
    private final Map<AudioTrack, ByteArrayOutputStream> written = Collections.synchronizedMap(new LinkedHashMap<>());
    // Out of touch mode, as on a TV, the seek bars take D-pad focus.
    { androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false); }
    private Main main = PlayerStart.launch(null).get();
    private RemoteControl remote = new RemoteControl(main, System.out);

    public PlaybackSettingsTest() {
        // Appends each PCM buffer to its track's stream, creating the stream when a track first
        // writes.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.computeIfAbsent(track, t -> new ByteArrayOutputStream()).writeBytes(data));
    }

    /** Opens the playback menu and clicks through items; PCM written before is dropped. */
    private void menu(String... items) throws Exception {
        // Dropping earlier PCM is what lets level and newest see only output from after the
        // change.
        written.clear();
        remote.command("menu");
        for (String item : items) remote.command("click " + item);
    }

    @Test
    public void pictureSizeZoomAndSubtitleStyleApplyAndStaySavedAndDelayShiftsCues() throws Exception {
        remote.command("click Track test");
        TestMedia.playing(main);
        menu("Picture size", "Picture size · Fit", "4:3");
        menu("Picture size", "Zoom · 100 %");
        // Two presses to the right on the focused zoom bar give the 1.1 scale checked after the
        // restart.
        remote.command("right");
        remote.command("right");
        remote.command("click OK");
        menu("Subtitle style", "Size", "38 sp");
        menu("Subtitle style", "Color", "Yellow");
        menu("Subtitles", "English");
        menu("Audio and speed", "Subtitle delay", "1000 ms");
        main.player.seekTo(0);
        // With a 1000 ms subtitle delay, the cue must not show before the position reaches 1450
        // ms.
        TestMedia.until(() -> main.sub.length() > 0);
        assertEquals("Track test subtitle", main.sub.getText().toString());
        assertTrue(main.player.getCurrentPosition() + " at the cue", main.player.getCurrentPosition() >= 1450);
        // 38 sp converted through scaledDensity, within 1 px; at xhdpi with the default font scale
        // that is about 76 px.
        assertEquals(38 * main.getResources().getDisplayMetrics().scaledDensity, main.sub.getTextSize(), 1);
        assertEquals(0xFFFFE69A, main.sub.getCurrentTextColor());
        FrameLayout.LayoutParams first = (FrameLayout.LayoutParams) main.activeSurface.getLayoutParams();
        // Picture size 4:3 must give the surface layout a width to height ratio near 1.333.
        assertEquals(first.width + "x" + first.height, 4f / 3f, first.width / (float) first.height, 0.01f);
        remote.command("back");
        // Reopening the clip checks that picture size, zoom and subtitle size were saved, not only
        // applied.
        remote.command("click Track test");
        TestMedia.until(() -> main.activeSurface.getLayoutParams().width > 0);
        FrameLayout.LayoutParams picture = (FrameLayout.LayoutParams) main.activeSurface.getLayoutParams();
        assertEquals(4f / 3f, picture.width / (float) picture.height, 0.01f);
        assertEquals(1.1f, main.activeSurface.getScaleX(), 0.001f);
        // The saved subtitle size for 38 sp is 3; the default of 1 only applies when nothing is
        // stored.
        assertEquals(3, main.db.getInt("subSize", 1));
    }

    @Test
    public void languagesChooseTracksAudioSyncShiftsVideoAndSpeedPlaysFaster() throws Exception {
        remote.command("click Track test");
        menu("Audio and speed", "Audio language · Auto", "Russian");
        menu("Audio and speed", "Subtitle language · Auto", "English");
        // Track selection lands asynchronously, so the test waits for the English text track
        // before checking both languages.
        TestMedia.until(() -> "en".equals(selected(C.TRACK_TYPE_TEXT)));
        assertEquals("ru", selected(C.TRACK_TYPE_AUDIO));
        assertEquals("en", selected(C.TRACK_TYPE_TEXT));
        menu("Audio and speed", "Audio sync · 0 ms", "Enter exact value");
        remote.command("type 500");
        remote.command("click OK");
        remote.command("click Close");
        // Clears old log lines so that only a trace taken after the 500 ms setting can match.
        ShadowLog.clear();
        main.player.seekTo(0);
        TestMedia.until(() -> ShadowLog.getLogsForTag("TZAudioSync").stream().anyMatch(item -> item.msg.startsWith("playing delayMs=500")));
        String trace = ShadowLog.getLogsForTag("TZAudioSync").stream().map(item -> item.msg).filter(m -> m.startsWith("playing delayMs=500")).findFirst().orElse("");
        Matcher lead = Pattern.compile("audioMinusVideoUs=(-?\\d+)").matcher(trace);
        assertTrue(trace, lead.find());
        // 500 ms is 500 000 µs, and the measured lead may be off by up to 50 000 µs.
        assertEquals(500_000, Long.parseLong(lead.group(1)), 50_000);
        main.player.seekTo(0);
        menu("Audio and speed", "Playback speed · 1×", "1.5×");
        // Taken after the speed change, so the expected audio length covers only the rest of the
        // clip.
        long from = main.player.getCurrentPosition();
        TestMedia.until(() -> main.player.getPlaybackState() == Player.STATE_ENDED);
        assertEquals(1.5f, main.player.getPlaybackParameters().speed, 0f);
        // The new player's 44.1 kHz mono output holds the rest of the clip in 1 / 1.5 of its time.
        assertEquals((main.player.getDuration() - from) / 1000.0 / 1.5, written.get(newest()).size() / 2 / 44100.0, 0.15);
    }

    private AudioTrack newest() {
        synchronized (written) {
            // Iterating a synchronized map's key set needs the map's own lock. Callers make sure
            // the map is not empty, since an empty map would make the index −1.
            return new ArrayList<>(written.keySet()).get(written.size() - 1);
        }
    }

    @Test
    public void volumeCentreEqualizerAndDrcChangeThePcmWrittenToTheAudioTrack() throws Exception {
        File tone = new File(Files.createTempDirectory("tone").toFile(), "tone.wav");
        Files.copy(TestMedia.centreTone(30).toPath(), tone.toPath());
        main = PlayerStart.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(tone))).get();
        remote = new RemoteControl(main, System.out);
        menu("Audio and speed", "Audio output · Auto · passthrough when supported", "Stereo · downmix to two channels");
        // The reference level after downmixing to stereo; each later check is a ratio to it.
        double stereo = level();
        menu("Audio and speed", "Volume, DRC and dialogue", "PCM volume · 100%", "50%");
        // PCM volume at 50% halves the amplitude, giving a ratio of 0.5.
        assertEquals(0.5, level() / stereo, 0.02);
        menu("Audio and speed", "Volume, DRC and dialogue", "Disable all processing");
        menu("Audio and speed", "Volume, DRC and dialogue", "Center channel · 0 dB", "+6 dB");
        // +6 dB is 10^(6/20), about 1.995 times the amplitude, within 0.05.
        assertEquals(Math.pow(10, 6 / 20.0), level() / stereo, 0.05);
        menu("Audio and speed", "Volume, DRC and dialogue", "Disable all processing");
        menu("Audio and speed", "PCM equalizer and gain", "Gain · 0 dB", "+6 dB");
        assertEquals(Math.pow(10, 6 / 20.0), level() / stereo, 0.05);
        menu("Audio and speed", "Volume, DRC and dialogue", "Disable all processing");
        // A peaking band lifts its own frequency by its level: the 1000 Hz band at +6 dB.
        menu("Audio and speed", "PCM equalizer and gain", "Custom bands");
        // Two downs and six rights on the custom bands screen. The assertion after Apply expects
        // them to give +6 dB at the tone.
        for (String key : new String[]{"down", "down", "right", "right", "right", "right", "right", "right"}) remote.command(key);
        // The keys take time in which the old output keeps writing: only what follows Apply counts.
        written.clear();
        remote.command("click Apply");
        assertEquals(Math.pow(10, 6 / 20.0), level() / stereo, 0.05);
        menu("Audio and speed", "Volume, DRC and dialogue", "Disable all processing");
        menu("Audio and speed", "Volume, DRC and dialogue", "DRC · Off", "Night");
        // Night compresses above −24 dBFS; this tone peaks near −29 dBFS, so it gets only the +8 dB makeup.
        assertEquals(Math.pow(10, 8 / 20.0), level() / stereo, 0.05);
    }

    /** The RMS of the newest AudioTrack's 48 kHz stereo PCM over its first 1.3 s, less the first 0.3 s. */
    private double level() {
        // Waits for at least 1.3 s of 16-bit stereo at 48 kHz: 48000 × 4 × 13 / 10 = 249 600
        // bytes.
        TestMedia.until(() -> !written.isEmpty() && written.get(newest()).size() >= 48000 * 4 * 13 / 10);
        byte[] pcm = written.get(newest()).toByteArray();
        ShortBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        double sum = 0;
        int count = 0;
        // Starts at 48000 × 2 × 3 / 10 = 28 800 samples, which is 0.3 s of stereo, and runs to the
        // end of everything written so far. Each sample is scaled so that full scale is 1.0.
        for (int i = 48000 * 2 * 3 / 10; i < samples.limit(); i++, count++) sum += Math.pow(samples.get(i) / 32768.0, 2);
        return Math.sqrt(sum / count);
    }

    private String selected(int type) {
        for (Tracks.Group group : main.player.getCurrentTracks().getGroups())
            if (group.getType() == type && group.isSelected()) return group.getMediaTrackGroup().getFormat(0).language;
        return null;
    }
}
