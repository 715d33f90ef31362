/*
 * Loads the tzdolby native library at class initialisation; AVAILABLE records whether that
 * succeeded, and process, being native, throws UnsatisfiedLinkError when it is false.
 */
package info.syvolix.player;

import java.nio.ByteBuffer;

final class DolbyNal {
    static final boolean AVAILABLE;
    static {
        boolean ok;
        try {
            System.loadLibrary("tzdolby");
            ok = true;
        } catch (UnsatisfiedLinkError error) {
            ok = false;
        }
        AVAILABLE = ok;
    }

    static native long process(ByteBuffer block, int size, int mode);
}
