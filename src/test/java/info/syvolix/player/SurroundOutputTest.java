package info.syvolix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.AudioFormat;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The audio output jobs: the output list, the surround conversions and the routes without the library. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = HostDevices.ScreenSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SurroundOutputTest {
    @Rule public final TemporaryFolder folder = new TemporaryFolder();

    private static final int[] SURROUND = {AudioFormat.ENCODING_AC3, AudioFormat.ENCODING_E_AC3, AudioFormat.ENCODING_DTS};

    /** One second of a 5.1 tone made by Debian's ffmpeg in the given codec. */
    private File media(String name, String... codec) throws Exception {
        File file = new File(folder.getRoot(), name);
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                "sine=frequency=440:sample_rate=48000:duration=1", "-ac", "6"));
        command.addAll(Arrays.asList(codec));
        command.add(file.getPath());
        Process ffmpeg = new ProcessBuilder(command).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        return file;
    }

    private RemoteControl play(File file) {
        Main main = PlayerStart.launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "video/*")).get();
        return new RemoteControl(main, System.out);
    }

    private static void output(RemoteControl remote, String mode) throws Exception {
        remote.command("menu");
        remote.command("click Audio and speed");
        remote.command("click Audio output");
        remote.command("click " + mode);
        remote.command("wait 1500");
    }

    @Test
    public void audioOutputListsSurroundModesOnlyWhenTheDeviceTakesThem() throws Exception {
        HdmiAudioOutput pcmOnly = HdmiAudioOutput.connect();
        Main main = PlayerStart.launch(null).get();
        RemoteControl remote = new RemoteControl(main, System.out);
        remote.command("click Settings");
        remote.command("click Audio and tracks");
        remote.command("click Audio output");
        String screen = remote.screen();
        assertTrue(screen, screen.contains("Auto · passthrough when supported") && screen.contains("Decode to PCM")
                && screen.contains("Stereo · downmix") && screen.contains("Force passthrough"));
        assertFalse(screen, screen.contains("Dolby Digital") || screen.contains("DTS"));
        remote.command("back");
        pcmOnly.disconnect();
        HdmiAudioOutput.connect(SURROUND);
        remote.command("click Audio and tracks");
        remote.command("click Audio output");
        screen = remote.screen();
        assertTrue(screen, screen.contains("Dolby Digital (AC-3)") && screen.contains("Dolby Digital Plus (E-AC-3)")
                && screen.contains("DTS 5.1") && screen.contains("Extract DTS core"));
    }

    @Test
    public void dolbyDigitalModeTurnsTrueHdIntoAc3() throws Exception {
        HdmiAudioOutput hdmi = HdmiAudioOutput.connect(SURROUND);
        RemoteControl remote = play(media("truehd.mkv", "-c:a", "truehd", "-strict", "-2"));
        output(remote, "Dolby Digital (AC-3)");
        HdmiAudioOutput.Stream ac3 = hdmi.largest(AudioFormat.ENCODING_AC3);
        assertNotNull(hdmi.streams.toString(), ac3);
        assertEquals(48000, ac3.sampleRate);
        assertEquals(6, ac3.channelCount);
        byte[] frames = ac3.bytes.toByteArray();
        assertTrue(frames.length > 10_000);
        assertEquals(0x0B77, ((frames[0] & 0xff) << 8) | (frames[1] & 0xff));
    }
}
