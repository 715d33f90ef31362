/*
 * Plays generated Dolby Vision, HDR and AV1 clips on a simulated television and checks which
 * decoding route, video format and decoder the player picks. Stub decoders registered through
 * HostDevices record the HEVC NAL unit types they receive in two sets, so a test can compare what
 * the plain HEVC decoder got with what the Dolby Vision decoder got after a route change. Route
 * changes are driven through the on-screen menus by RemoteControl, and results are read from the
 * player, the display's Dolby session and the saved settings. Display and decoder capabilities
 * must be registered before the step they are meant to affect.
 */
package info.syvolix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.Display.HdrCapabilities;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/** Dolby Vision and HDR: TS P7 routes, FEL composition, MP4 profile 20, settings, status, AV1 profile 10. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = HostDevices.ScreenSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DolbyVisionTest {
    /**
     * Concurrent sets, because the stub decoders may report units from a thread other than the
     * test's; two sets keep the units seen before the P8.1 switch apart from those seen after it.
     */
    private final Set<Integer> hevcNals = ConcurrentHashMap.newKeySet(), dolbyNals = ConcurrentHashMap.newKeySet();
    private Main main;
    private RemoteControl remote;

    /**
     * Launches Main with a view intent for the file, then lets one second of app time pass so
     * playback reaches a steady state before any assertion.
     */
    private void play(File clip) throws Exception {
        main = PlayerStart.launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(clip.getAbsoluteFile()), "video/*")).get();
        remote = new RemoteControl(main, System.out);
        remote.command("wait 1000");
    }

    /** Collects the unit's NAL types, and -1 for an HDR10+ T.35 header. */
    private static void nalTypes(byte[] unit, Set<Integer> types) {
        // Stopping at i + 5 keeps every index read by either pattern check inside the array.
        for (int i = 0; i + 5 < unit.length; i++) {
            // After a 00 00 01 start code, bits 1 to 6 of the next byte give the HEVC NAL type;
            // for example 0x7C shifted right by one is 62, and the 0x3F mask also removes sign
            // bits from negative bytes.
            if (unit[i] == 0 && unit[i + 1] == 0 && unit[i + 2] == 1) types.add(unit[i + 3] >> 1 & 0x3F);
            // The header bytes matched here are recorded as -1, which lies outside the 0 to 63
            // range of NAL types and so cannot be mistaken for one.
            if (unit[i] == (byte) 0xB5 && unit[i + 1] == 0 && unit[i + 2] == 0x3C && unit[i + 4] == 1 && unit[i + 5] == 4) types.add(-1);
        }
    }

    private void hevcDecoder() {
        HostDevices.decoder("hevc", unit -> nalTypes(unit, hevcNals));
    }

    private void dolbyDisplayAndDecoder() {
        // Adds Dolby Vision and HDR10 to the display's HDR capabilities, which the first test
        // registers only after the base route has already been checked.
        HostDevices.display(HdrCapabilities.HDR_TYPE_DOLBY_VISION, HdrCapabilities.HDR_TYPE_HDR10);
        HostDevices.decoder("dolby-vision", unit -> nalTypes(unit, dolbyNals));
    }

    @Test
    public void p7TransportStreamTakesBaseRouteThenP81() throws Exception {
        // Only an HEVC decoder and no Dolby display exist yet, so the P7 stream has to take the
        // base route.
        hevcDecoder();
        play(DolbyMedia.ts());
        assertEquals(Player.STATE_READY, main.player.getPlaybackState());
        assertEquals(DolbySession.BASE, main.display.dolby.route);
        assertEquals("video/hevc", main.player.getVideoFormat().sampleMimeType);
        // Slice types 1 or 19 show that real picture data reached the decoder.
        assertTrue(hevcNals.toString(), hevcNals.contains(1) || hevcNals.contains(19));
        // On the base route, types 62 and 63 and the HDR10+ header must all have been removed
        // before decoding.
        assertFalse(hevcNals.toString(), hevcNals.contains(62) || hevcNals.contains(63) || hevcNals.contains(-1));

        dolbyDisplayAndDecoder();
        remote.command("menu");
        remote.command("click Display and AFR");
        remote.command("click Dolby Vision P7");
        remote.command("click Prefer P8.1");
        remote.command("wait 1000");
        Format format = main.player.getVideoFormat();
        // After Prefer P8.1, the Dolby decoder must receive type 62 but never type 63.
        assertEquals(DolbySession.TO_81, main.display.dolby.route);
        assertEquals("video/dolby-vision", format.sampleMimeType);
        assertEquals("dvhe.08.01", format.codecs);
        assertTrue(dolbyNals.toString(), dolbyNals.contains(62));
        assertFalse(dolbyNals.toString(), dolbyNals.contains(63));
    }

    @Test
    @Config(shadows = {HostDevices.Egl.class, HostDevices.Gles.class})
    public void felClipIsComposedFromBothLayersAndItsRpu() throws Exception {
        AtomicReference<long[]> layers = new AtomicReference<>();
        AtomicReference<float[]> mapping = new AtomicReference<>();
        // The probe records only the first frame: three info values plus the first little-endian
        // 16-bit sample of each of the three planes of both layers. compareAndSet ignores every
        // later frame.
        FelVideoRenderer.frameProbe = (base, baseInfo, el, elInfo, metadata) -> {
            long[] seen = {baseInfo[3], elInfo[3], elInfo[0], 0, 0, 0, 0, 0, 0};
            for (int i = 0; i < 3; i++) {
                seen[3 + i] = base[i].order(ByteOrder.LITTLE_ENDIAN).getShort(0);
                seen[6 + i] = el[i].order(ByteOrder.LITTLE_ENDIAN).getShort(0);
            }
            layers.compareAndSet(null, seen);
            mapping.compareAndSet(null, metadata);
        };
        hevcDecoder();
        play(DolbyMedia.fel());
        remote.command("menu");
        remote.command("click Display and AFR");
        remote.command("click Dolby Vision P7");
        remote.command("click FEL · software");
        remote.command("wait 500");
        // Reading the frame count twice, 500 ms apart, shows that composition keeps producing
        // frames and does not stop after the first one.
        int frames = main.display.dolby.felFrames;
        remote.command("wait 500");
        // The probe is a static field, so it is cleared before the assertions to keep it from
        // running in later tests.
        FelVideoRenderer.frameProbe = null;
        assertTrue(main.display.dolby.status(), main.display.dolby.status().contains("FEL · BL + EL + RPU → "));
        assertTrue(frames + " frames", main.display.dolby.felFrames > frames && frames > 0);
        int[] bl = DolbyMedia.FEL_BL, el = DolbyMedia.FEL_EL;
        // The expected first-frame samples come from the same DolbyMedia constants used to build
        // the clip.
        assertEquals(Arrays.toString(new long[]{10, 10, 32, bl[0], bl[1], bl[2], el[0], el[1], el[2]}), Arrays.toString(layers.get()));
        float[] m = mapping.get();
        // Compares a fixed set of indices of the metadata array with the values the clip was built
        // with; 48 + 16 + 28 + 4 is index 96.
        assertEquals(Arrays.toString(new float[]{10, 1, 1, 9575 / 8192f, 1 / 16f, DolbyMedia.NLQ_OFFSET, (float) DolbyMedia.NLQ_SLOPE, (float) DolbyMedia.NLQ_MAX, 3, 0.5f, 0.5f}),
                Arrays.toString(new float[]{m[0], m[2], m[3], m[4], m[13], m[25], m[28], m[34], m[48], m[50], m[48 + 16 + 28 + 4]}));
    }

    @Test
    public void mp4Profile20PlaysOnlyWithTheExperiment() throws Exception {
        play(DolbyMedia.p20());
        // With no Dolby display or decoder registered, the profile 20 clip shows only a message.
        assertTrue(remote.screen(), remote.screen().contains("Dolby Vision Profile 20"));
        dolbyDisplayAndDecoder();
        remote.command("click Settings");
        remote.command("click Dolby Vision P20");
        remote.command("click Enable");
        remote.command("wait 1000");
        // Enabling the experiment must both store the flag and switch playback to the host Dolby
        // decoder.
        assertTrue(main.db.getBoolean(DolbySession.P20_EXPERIMENTAL, false));
        assertEquals("host.dvhe.decoder", main.display.dolby.activeDecoder);
        assertEquals(Player.STATE_READY, main.player.getPlaybackState());
    }

    @Test
    public void dolbySettingsAreSavedAndRestartAtThePosition() throws Exception {
        hevcDecoder();
        play(DolbyMedia.ts());
        // Captured before the switch, so the restart can be checked against it.
        long position = main.player.getCurrentPosition();
        remote.command("menu");
        remote.command("click Display and AFR");
        remote.command("click Dolby Vision P7");
        remote.command("click HDR10 base layer");
        // HDR10 base layer is stored as the value 2.
        assertEquals(2, main.db.getInt(DolbySession.SETTING, 0));
        // The route change restarts playback at the saved position, not at zero.
        assertTrue(main.player.getCurrentPosition() + " < " + position, main.player.getCurrentPosition() >= position);
        remote.command("menu");
        remote.command("click HDR metadata");
        remote.command("click HDR10");
        // The HDR metadata choice is stored per source, under a key derived from the URL.
        assertEquals(HybridHdr.HDR10, main.db.getInt(HybridHdr.sourceKey(main.url), -1));
        remote.command("menu");
        remote.command("click HDR metadata");
        remote.command("click Use default");
        // Use default removes the per-source key rather than storing a default value.
        assertFalse(main.db.contains(HybridHdr.sourceKey(main.url)));
        remote.command("menu");
        remote.command("click Display and AFR");
        remote.command("click Dolby Vision P7");
        remote.command("click FEL · software");
        // Without a FEL library the choice is refused with a toast and the setting stays.
        assertEquals(FelDecoder.AVAILABLE ? 4 : 2, main.db.getInt(DolbySession.SETTING, 0));
        if (!FelDecoder.AVAILABLE) assertEquals("FEL decoder is unavailable for this architecture", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileInformationShowsTheDolbySession() throws Exception {
        hevcDecoder();
        play(DolbyMedia.ts());
        remote.command("click File information");
        String screen = remote.screen();
        // The File information screen lists the session's profile, route and the layers found in
        // the stream.
        assertTrue(screen, screen.contains("Dolby Vision   P7 · HDR10 · BL NAL · BL EL RPU"));
        assertTrue(screen, screen.contains("HDMI DV   −    HDMI HDR10+   − HDR10+ SEI   removed"));
    }

    @Test
    public void av1Profile10IsRelabelledAsHdr10OnAPlainDisplay() throws Exception {
        // A null callback registers an AV1 decoder that collects nothing; no display capabilities
        // are added, so the display stays plain.
        HostDevices.decoder("av1", null);
        play(DolbyMedia.av1());
        Format format = main.player.getVideoFormat();
        assertEquals("video/av01", format.sampleMimeType);
        // The profile 10 stream must still reach the decoder labelled as BT.2020 with the ST 2084
        // transfer.
        assertEquals(C.COLOR_SPACE_BT2020, format.colorInfo.colorSpace);
        assertEquals(C.COLOR_TRANSFER_ST2084, format.colorInfo.colorTransfer);
        assertEquals("host.av1.decoder", main.display.dolby.activeDecoder);
    }
}
