/*
 * Turns stored preference integers into one of four modes, and combines a mode with the device's
 * capabilities to decide two things: whether the PLUS path is allowed and whether a hybrid
 * stream's base layer is preferred.
 */
package info.syvolix.player;

import android.content.SharedPreferences;

/**
 * Resolves the stored Hybrid HDR intent. A mode can be global or scoped to one
 * source.
 */
final class HybridHdr {
    static final String SETTING = "video.hdr.preference";
    static final int AUTO = 0;
    static final int DOLBY = 1;
    static final int PLUS = 2;
    static final int HDR10 = 3;

    static String sourceKey(String locator) {
        return SETTING + ":" + locator;
    }

    /**
     * A source key that is absent falls back to the global value, but a stored key that is out of
     * range becomes AUTO; for example, a source value of 7 gives 0 even when the global value is
     * 2.
     */
    static int read(SharedPreferences preferences, String source) {
        int global = preference(preferences.getInt(SETTING, AUTO));
        if (source == null || source.isEmpty()) return global;
        return preference(preferences.getInt(sourceKey(source), global));
    }

    /**
     * Never true for hybrid streams; HDR10 is the only preference that blocks the PLUS path.
     */
    static boolean allowPlus(int preference, boolean hybrid, boolean displayPlus,
                             boolean plusDecoder) {
        return !hybrid && preference != HDR10 && displayPlus && plusDecoder;
    }

    /**
     * Prefers the base layer only for hybrid streams, and only when the decoder lacks PLUS support
     * or the user chose PLUS or HDR10.
     */
    static boolean preferBase(int preference, boolean hybrid, boolean plusDecoder) {
        return hybrid && (!plusDecoder || preference == PLUS || preference == HDR10);
    }

    /**
     * Any value outside 0..3 becomes AUTO.
     */
    static int preference(int value) {
        return value < AUTO || value > HDR10 ? AUTO : value;
    }
}
