/*
 * Checks the audio output modes by playing short clips made with ffmpeg while HdmiAudioOutput
 * connects a sink that accepts a chosen set of encodings. Each test connects the sink before
 * start() launches Main, picks a mode with output() and plays a file to its end with play(). It
 * then inspects the bytes the sink collected for one encoding: header bytes, channel count, sample
 * rate, sample levels or equality with the source frames.
 */
package info.syvolix.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.net.Uri;

import androidx.media3.common.Player;
import androidx.media3.extractor.DtsUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Audio output: the output list, the surround conversions and the routes without the library. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = HostDevices.ScreenSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SurroundOutputTest {
    @Rule public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * The three compressed encodings that a surround-capable sink accepts in these tests.
     */
    private static final int[] SURROUND = {AudioFormat.ENCODING_AC3, AudioFormat.ENCODING_E_AC3, AudioFormat.ENCODING_DTS};

    /**
     * -c copy moves the streams into the container that the new file's extension selects, without
     * re-encoding, so the frames stay byte for byte the same.
     */
    private File remux(File source, String name) throws Exception {
        File file = new File(folder.getRoot(), name);
        return ffmpeg(file, "-v", "fatal", "-i", source.getPath(), "-c", "copy");
    }

    /** One second of a 5.1 tone made by Debian's ffmpeg in the given codec. */
    private File media(String name, String... codec) throws Exception {
        File file = new File(folder.getRoot(), name);
        // The lavfi sine source gives one second at 48 kHz, and -ac 6 makes six channels before
        // the codec arguments are appended.
        List<String> arguments = new ArrayList<>(Arrays.asList("-v", "error", "-f", "lavfi", "-i",
                "sine=frequency=440:sample_rate=48000:duration=1", "-ac", "6"));
        arguments.addAll(Arrays.asList(codec));
        return ffmpeg(file, arguments.toArray(new String[0]));
    }

    /** Runs ffmpeg into the file; it must not read standard input, which belongs to the test runner. */
    private static File ffmpeg(File file, String... arguments) throws Exception {
        // -y overwrites an existing output, and the output path goes last after all arguments; the
        // test fails unless ffmpeg exits with 0.
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-y"));
        command.addAll(Arrays.asList(arguments));
        command.add(file.getPath());
        Process ffmpeg = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.INHERIT)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        assertEquals(0, ffmpeg.waitFor());
        return file;
    }

    private Main main;
    private RemoteControl remote;

    private void start() {
        main = PlayerStart.launch(null).get();
        remote = new RemoteControl(main, System.out);
    }

    /** Settings → "Audio and tracks" → "Audio output" → the mode. */
    private void output(String mode) throws Exception {
        if (!remote.screen().contains("Audio and tracks")) remote.command("click Settings");
        remote.command("click Audio and tracks");
        remote.command("click Audio output");
        remote.command("click " + mode);
    }

    /** Plays the file to its end, as Open file does, alone in its folder so that no next file follows. */
    private void play(File file) throws Exception {
        // Copying into a fresh folder leaves the file alone there; the wait lasts at most 100 × 50
        // ms, 5 s, and does not itself assert that playback ended.
        File alone = new File(folder.newFolder(), file.getName());
        Files.copy(file.toPath(), alone.toPath());
        main.play(Uri.fromFile(alone).toString(), alone.getName());
        for (int step = 0; step < 100 && main.player.getPlaybackState() != Player.STATE_ENDED; step++) RemoteControl.waitFor(50);
    }

    /**
     * Reads four bytes as a big-endian int, so 01 02 03 04 gives 0x01020304; the callers' >>> 16
     * keeps just the first two bytes.
     */
    private static int word(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16) | ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
    }

    /**
     * Reads the index-th 16-bit little-endian sample: the low byte is masked and the high byte
     * keeps its sign, so 0x10 then 0xFF give -240.
     */
    private static short sample(byte[] pcm, int index) {
        return (short) ((pcm[index * 2] & 0xff) | (pcm[index * 2 + 1] << 8));
    }

    @Test
    public void audioOutputListsSurroundModesOnlyWhenTheDeviceTakesThem() throws Exception {
        HdmiAudioOutput pcmOnly = HdmiAudioOutput.connect();
        start();
        remote.command("click Settings");
        remote.command("click Audio and tracks");
        remote.command("click Audio output");
        String screen = remote.screen();
        assertTrue(screen, screen.contains("Auto · passthrough when supported") && screen.contains("Decode to PCM")
                && screen.contains("Stereo · downmix") && screen.contains("Force passthrough"));
        // With a PCM-only sink, no codec-specific modes may appear.
        assertFalse(screen, screen.contains("Dolby Digital") || screen.contains("DTS"));
        remote.command("back");
        pcmOnly.disconnect();
        // The list is built again when reopened, so after reconnecting with surround encodings the
        // codec modes must show.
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
        start();
        output("Dolby Digital (AC-3)");
        play(media("truehd.mkv", "-c:a", "truehd", "-strict", "-2"));
        HdmiAudioOutput.Stream ac3 = hdmi.largest(AudioFormat.ENCODING_AC3);
        assertEquals(48000, ac3.sampleRate);
        assertEquals(6, ac3.channelCount);
        // The collected AC-3 must exceed 10_000 bytes and start with the fixed two-byte value
        // checked below.
        byte[] frames = ac3.bytes.toByteArray();
        assertTrue(frames.length > 10_000);
        assertEquals(0x0B77, word(frames, 0) >>> 16);
    }

    @Test
    public void dtsAndDolbyDigitalPlusModesEncodeTheirCodecs() throws Exception {
        HdmiAudioOutput hdmi = HdmiAudioOutput.connect(SURROUND);
        start();
        output("DTS 5.1");
        play(media("ac3.mkv", "-c:a", "ac3"));
        byte[] dts = hdmi.largest(AudioFormat.ENCODING_DTS).bytes.toByteArray();
        assertEquals(0x7FFE8001, word(dts, 0));
        remote.command("back");
        output("Dolby Digital Plus (E-AC-3)");
        // Reuses the ac3.mkv made above; play copies it into another new folder.
        play(new File(folder.getRoot(), "ac3.mkv"));
        HdmiAudioOutput.Stream eac3 = hdmi.largest(AudioFormat.ENCODING_E_AC3);
        byte[] frames = eac3.bytes.toByteArray();
        assertEquals(6, eac3.channelCount);
        assertEquals(0x0B77, word(frames, 0) >>> 16);
        // Takes the top five bits of the sixth byte of the first frame.
        assertEquals(16, (frames[5] & 0xff) >> 3);
    }

    @Test
    public void decodeModeDecodesWithoutAPlatformDecoder() throws Exception {
        HdmiAudioOutput hdmi = HdmiAudioOutput.connect(SURROUND);
        start();
        output("Decode to PCM");
        // The host's platform decoders are AVC and AAC only (HostDevices).
        play(media("eac3.mkv", "-c:a", "eac3"));
        HdmiAudioOutput.Stream pcm = hdmi.largest(AudioFormat.ENCODING_PCM_16BIT);
        assertEquals(6, pcm.channelCount);
        assertEquals(48000, pcm.sampleRate);
        byte[] bytes = pcm.bytes.toByteArray();
        int loudest = 0;
        for (int index = 0; index < bytes.length / 2; index++) loudest = Math.max(loudest, Math.abs(sample(bytes, index)));
        assertTrue(loudest > 1000);
    }

    @Test
    public void extractDtsCoreForwardsCoreFramesOnly() throws Exception {
        HdmiAudioOutput hdmi = HdmiAudioOutput.connect(SURROUND);
        byte[] core = Files.readAllBytes(media("core.dts", "-c:a", "dca", "-strict", "-2").toPath());
        // Each core frame is followed by an extension substream (sync 0x64582025), as in DTS-HD;
        // MPEG-TS hands the extension over as an access unit of its own.
        byte[] extension = new byte[32];
        System.arraycopy(new byte[]{0x64, 0x58, 0x20, 0x25, 0x00, 0x01, (byte) 0xE0, 0x03, (byte) 0xE0}, 0, extension, 0, 9);
        ByteArrayOutputStream hd = new ByteArrayOutputStream();
        // Walks the core stream frame by frame, reading each size from the frame's first 16 bytes,
        // and writes every core frame followed by the 32-byte extension block.
        for (int offset = 0; offset < core.length; ) {
            int size = DtsUtil.getDtsFrameSize(Arrays.copyOfRange(core, offset, offset + 16));
            hd.write(core, offset, size);
            hd.write(extension);
            offset += size;
        }
        File raw = new File(folder.getRoot(), "hd.dts");
        Files.write(raw.toPath(), hd.toByteArray());
        start();
        output("Extract DTS core");
        play(remux(raw, "hd.ts"));
        byte[] sent = hdmi.largest(AudioFormat.ENCODING_DTS).bytes.toByteArray();
        // The sink may hold less than the whole file, so the sent bytes must exceed half the core
        // and equal the core's prefix of the same length, which fails once any extension block is
        // passed on.
        assertTrue(sent.length > core.length / 2);
        assertArrayEquals(Arrays.copyOf(core, sent.length), sent);
    }

    @Test
    public void stereoModeDownmixesSurroundPcm() throws Exception {
        HdmiAudioOutput hdmi = HdmiAudioOutput.connect();
        start();
        output("Stereo · downmix to two channels");
        // The pan filter keeps the tone on the front-left channel alone, so after a two-channel
        // downmix the right channel must stay silent.
        play(media("pcm.mkv", "-af", "pan=5.1|FL=c0", "-c:a", "pcm_s16le"));
        HdmiAudioOutput.Stream stereo = hdmi.largest(AudioFormat.ENCODING_PCM_16BIT);
        assertEquals(2, stereo.channelCount);
        byte[] bytes = stereo.bytes.toByteArray();
        int left = 0, right = 0;
        // Samples are interleaved left then right, so index walks pairs; with 5 samples it reads
        // pairs 0–1 and 2–3 and skips the odd last one.
        for (int index = 0; index + 1 < bytes.length / 2; index += 2) {
            left = Math.max(left, Math.abs(sample(bytes, index)));
            right = Math.max(right, Math.abs(sample(bytes, index + 1)));
        }
        assertTrue(left > 1000);
        assertEquals(0, right);
    }

    @Test
    public void forcePassthroughSendsTheFramesUntouched() throws Exception {
        // The receiver takes AC-3 though Android lists only PCM for it.
        HdmiAudioOutput hdmi = HdmiAudioOutput.connect();
        // Robolectric's AudioTrack is allowed AC-3 although the connected sink lists no encodings.
        ShadowAudioTrack.addAllowedNonPcmEncoding(AudioFormat.ENCODING_AC3);
        File ac3 = media("tone.ac3", "-c:a", "ac3");
        start();
        output("Force passthrough");
        remote.command("click OK");
        play(remux(ac3, "ac3.mkv"));
        byte[] sent = hdmi.largest(AudioFormat.ENCODING_AC3).bytes.toByteArray();
        byte[] frames = Files.readAllBytes(ac3.toPath());
        assertTrue(sent.length > frames.length / 2);
        // Passthrough must deliver a prefix of the source AC-3 frames unchanged, more than half of
        // them.
        assertArrayEquals(Arrays.copyOf(frames, sent.length), sent);
    }

    @Test
    public void currentAudioOutputShowsTheRoute() throws Exception {
        // The sink takes only AC-3 and no mode is chosen, so the route shown for the TrueHD clip
        // must read TrueHD to AC-3.
        HdmiAudioOutput.connect(AudioFormat.ENCODING_AC3);
        start();
        play(media("truehd.mkv", "-c:a", "truehd", "-strict", "-2"));
        remote.command("menu");
        remote.command("click Audio and speed");
        remote.command("click Current audio output");
        assertTrue(remote.screen(), remote.screen().contains("audio/true-hd → audio/ac3"));
    }
}
