/*
 * Takes a snapshot of every decoder on the device as HardwareCodecPolicy.Entry records, one per
 * codec and supported MIME type, and filters that snapshot for hardware candidates. Query failures
 * are counted in queryErrors rather than thrown, at three levels: the whole list, one codec and
 * one type. A failure skips only its own level.
 */
package info.syvolix.player;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
final class HardwareCodecs {
    final List<HardwareCodecPolicy.Entry> entries = new ArrayList<>();
    int queryErrors;

    static HardwareCodecs read() {
        HardwareCodecs result = new HardwareCodecs();
        try {
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
                try {
                    if (info.isEncoder()) continue;
                    int acceleration = HardwareCodecPolicy.UNKNOWN;
                    // The acceleration flags need API 29. Earlier devices keep UNKNOWN, which the
                    // hardware filter never accepts.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        acceleration = HardwareCodecPolicy.acceleration(true,
                                info.isHardwareAccelerated(), info.isSoftwareOnly(), info.getName());
                    }
                    for (String mime : info.getSupportedTypes()) {
                        try {
                            MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType(mime);
                            // Codecs that require secure or tunneled playback are marked
                            // restricted, and the hardware filter drops them.
                            boolean restricted = caps.isFeatureRequired(
                                    MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback)
                                    || caps.isFeatureRequired(
                                    MediaCodecInfo.CodecCapabilities.FEATURE_TunneledPlayback);
                            int[] profiles = new int[caps.profileLevels.length];
                            for (int i = 0; i < profiles.length; i++)
                                profiles[i] = caps.profileLevels[i].profile;
                            result.entries.add(new HardwareCodecPolicy.Entry(info.getName(), mime,
                                    acceleration, restricted, profiles));
                        } catch (RuntimeException e) {
                            result.queryErrors++;
                        }
                    }
                } catch (RuntimeException e) {
                    result.queryErrors++;
                }
            }
        } catch (RuntimeException e) {
            result.queryErrors++;
        }
        return result;
    }

    List<HardwareCodecPolicy.Entry> candidates(@Nullable String mime, int profile) {
        return HardwareCodecPolicy.hardware(entries, mime, profile);
    }
}
