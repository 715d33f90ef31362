/*
 * Declares the JNI entry points of the tzfelcodec native library, which work on opaque long
 * handles. AVAILABLE records whether the library loaded, and callers need to check it before
 * calling any native method. EOF and AGAIN are fixed negative status values.
 */
package info.syvolix.player;

import java.nio.ByteBuffer;

final class FelDecoder {
    static final boolean AVAILABLE;
    static final int EOF = -541478725;
    static final int AGAIN = -11;
    static { boolean loaded; try { System.loadLibrary("tzfelcodec"); loaded = true; } catch (UnsatisfiedLinkError ignored) { loaded = false; } AVAILABLE = loaded; }
    private FelDecoder() {}
    static native long create(byte[] config);
    static native long createRpu();
    static native long retain(long handle);
    static native int send(long handle, byte[] data, long timestampNs);
    static native int receive(long handle, long[] packedFrame);
    static native void flush(long handle);
    static native ByteBuffer plane(long handle, int plane);
    static native ByteBuffer metadata(long handle);
    static native float[] parseRpu(long handle, byte[] data);
    static native float[] metadataFloats(long handle);
    static native void close(long handle);
}
