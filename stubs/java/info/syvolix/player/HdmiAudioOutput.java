package info.syvolix.player;

import android.app.UiModeManager;
import android.content.res.Configuration;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioProfile;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.AudioProfileBuilder;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the HDMI audio output of a TV, not production code. It reports direct
 * profiles for 16-bit PCM and the given bitstream encodings at 48 kHz in stereo and 5.1, lets
 * AudioTracks be created for those encodings, and keeps what each AudioTrack format receives.
 * Robolectric resets it with each test, so tests connect it themselves; the start connects it when
 * given -Dhdmi=ENCODINGS.
 */
public final class HdmiAudioOutput {
    /** One AudioTrack format and the bytes written to tracks of that format, in order. */
    public static final class Stream {
        public final int encoding, sampleRate, channelCount;
        public final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        Stream(AudioFormat format) {
            encoding = format.getEncoding();
            sampleRate = format.getSampleRate();
            channelCount = format.getChannelCount();
        }
    }

    public final List<Stream> streams = new ArrayList<>();
    private final AudioDeviceInfo device;

    private HdmiAudioOutput(AudioDeviceInfo device) {
        this.device = device;
    }

    /** Connects the output and keeps what it receives; with no encodings it takes PCM only. */
    public static HdmiAudioOutput connect(int... encodings) {
        HdmiAudioOutput output = new HdmiAudioOutput(plugIn(encodings));
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> output.written(format, data));
        return output;
    }

    /** Connects the output for the start, from names such as "ac3,eac3,dts"; it keeps nothing. */
    static void connect(String names) {
        Map<String, Integer> known = Map.of("ac3", AudioFormat.ENCODING_AC3, "eac3", AudioFormat.ENCODING_E_AC3,
                "dts", AudioFormat.ENCODING_DTS, "dtshd", AudioFormat.ENCODING_DTS_HD, "truehd", AudioFormat.ENCODING_DOLBY_TRUEHD);
        List<Integer> encodings = new ArrayList<>();
        for (String name : names.split(",")) {
            Integer encoding = known.get(name.trim().toLowerCase(Locale.ROOT));
            if (encoding == null) throw new IllegalArgumentException("unknown encoding " + name + ", expected one of " + known.keySet());
            encodings.add(encoding);
        }
        plugIn(encodings.stream().mapToInt(Integer::intValue).toArray());
    }

    private static AudioDeviceInfo plugIn(int... encodings) {
        List<AudioProfile> profiles = new ArrayList<>();
        profiles.add(profile(AudioFormat.ENCODING_PCM_16BIT));
        for (int encoding : encodings) {
            profiles.add(profile(encoding));
            ShadowAudioTrack.addAllowedNonPcmEncoding(encoding);
        }
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_HDMI)
                .setProfiles(profiles).build();
        // A TV's UiModeManager reports television; the start's qualifiers set only the configuration.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UiModeManager.class))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        audioManager().addOutputDeviceWithDirectProfiles(device);
        return device;
    }

    /** Unplugs the output; AudioTracks already made for its encodings stay usable. */
    public void disconnect() {
        audioManager().removeOutputDeviceWithDirectProfiles(device);
    }

    private static org.robolectric.shadows.ShadowAudioManager audioManager() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AudioManager.class));
    }

    private static AudioProfile profile(int encoding) {
        // Every profile offers only 48 kHz with the stereo and 5.1 layouts, whatever the encoding,
        // whereas a real HDMI output reports the rates and layouts that its connected sink
        // declares.
        return AudioProfileBuilder.newBuilder().setFormat(encoding).setSamplingRates(new int[]{48000})
                .setChannelMasks(new int[]{AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.CHANNEL_OUT_5POINT1})
                .setChannelIndexMasks(new int[0]).setEncapsulationType(AudioProfile.AUDIO_ENCAPSULATION_TYPE_NONE).build();
    }

    private synchronized void written(AudioFormat format, byte[] data) {
        Stream last = streams.isEmpty() ? null : streams.get(streams.size() - 1);
        if (last == null || last.encoding != format.getEncoding() || last.sampleRate != format.getSampleRate()
                || last.channelCount != format.getChannelCount()) streams.add(last = new Stream(format));
        last.bytes.write(data, 0, data.length);
    }

    /** The stream of the given encoding that received the most bytes, or null. */
    public synchronized Stream largest(int encoding) {
        Stream found = null;
        for (Stream stream : streams)
            if (stream.encoding == encoding && (found == null || stream.bytes.size() > found.bytes.size())) found = stream;
        return found;
    }
}
