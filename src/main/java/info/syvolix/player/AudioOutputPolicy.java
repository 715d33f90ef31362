/*
 * Derives audio output settings from an output mode, an effects flag and a playback speed, and
 * classifies audio MIME types for bitstream handling. Mode FORCE overrides the other inputs, and
 * the static helpers give the MIME type and channel count to carry each bitstream format with.
 */
package info.syvolix.player;

import androidx.media3.common.MimeTypes;

final class AudioOutputPolicy {
    static final int FORCE = 7;

    final boolean forced;
    final boolean effects;
    final boolean decode;
    final boolean stereo;
    final float speed;

    /**
     * With output 0, effects on and speed 1, both stereo and decode are true; with output FORCE,
     * effects is false, speed becomes 1 and decode is false whatever the other arguments are.
     */
    private AudioOutputPolicy(int output, boolean effectsEnabled, float speed) {
        forced = output == FORCE;
        effects = effectsEnabled && !forced;
        this.speed = forced ? 1f : speed;
        stereo = output == 2
                || (effects && output != 1);
        decode = !forced
                && (output == 1
                        || output == 2
                        || this.speed != 1f
                        || effects);
    }

    static AudioOutputPolicy resolve(int output, boolean effectsEnabled, float speed) {
        return new AudioOutputPolicy(output, effectsEnabled, speed);
    }

    static boolean bitstream(String mime) {
        return MimeTypes.AUDIO_AC3.equals(mime)
                || MimeTypes.AUDIO_E_AC3.equals(mime)
                || MimeTypes.AUDIO_E_AC3_JOC.equals(mime)
                || MimeTypes.AUDIO_TRUEHD.equals(mime)
                || MimeTypes.AUDIO_DTS.equals(mime)
                || MimeTypes.AUDIO_DTS_HD.equals(mime)
                || MimeTypes.AUDIO_DTS_EXPRESS.equals(mime)
                || MimeTypes.AUDIO_DTS_X.equals(mime)
                || MimeTypes.AUDIO_AC4.equals(mime);
    }

    static String transportMime(String mime) {
        return MimeTypes.AUDIO_E_AC3_JOC.equals(mime) ? MimeTypes.AUDIO_E_AC3 : mime;
    }

    /**
     * E-AC-3 JOC is always 6 channels; a count of zero or less falls back to 8 for TrueHD, DTS-HD
     * and DTS:X, otherwise 6.
     */
    static int transportChannels(String mime, int channels) {
        if (MimeTypes.AUDIO_E_AC3_JOC.equals(mime)) return 6;
        if (channels > 0) return channels;
        return MimeTypes.AUDIO_TRUEHD.equals(mime)
                || MimeTypes.AUDIO_DTS_HD.equals(mime)
                || MimeTypes.AUDIO_DTS_X.equals(mime) ? 8 : 6;
    }
}
