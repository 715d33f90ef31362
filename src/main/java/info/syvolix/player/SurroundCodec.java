/*
 * Holds the codec ids shared with SurroundSink and the native entry points of the tzsurround
 * library. Loading is tried once when the class initialises, and AVAILABLE records whether it
 * succeeded, so callers check it before any native call.
 */
package info.syvolix.player;

import android.util.Log;

import java.nio.ByteBuffer;

final class SurroundCodec {
    static final int PCM = 0;
    static final int DTS = 1;
    static final int TRUEHD = 2;
    static final int AC3 = 3;
    static final int EAC3 = 4;
    static final boolean AVAILABLE;

    static {
        boolean available;
        try {
            System.loadLibrary("tzsurround");
            available = true;
        } catch (UnsatisfiedLinkError absent) {
            available = false;
            Log.w("TZPlayer", "Surround codec unavailable on this ABI", absent);
        }
        AVAILABLE = available;
    }

    private SurroundCodec() {
    }

    static native long open(int sourceCodec, int targetCodec, int outputChannels);

    static native ByteBuffer process(long session, ByteBuffer input, int offset, int length, int[] counts);

    static native void close(long session);
}
