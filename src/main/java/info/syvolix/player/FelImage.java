/*
 * Declares JNI entry points in the tzfelimage library for importing HardwareBuffer images as
 * handles and querying or setting Surface data space and format. AVAILABLE reports whether the
 * library loaded.
 */
package info.syvolix.player;

import android.hardware.HardwareBuffer;
import android.view.Surface;

final class FelImage {
    static final boolean AVAILABLE;
    static { boolean loaded; try { System.loadLibrary("tzfelimage"); loaded = true; } catch (UnsatisfiedLinkError ignored) { loaded = false; } AVAILABLE = loaded; }
    private FelImage() {}
    static native long importTexture(HardwareBuffer image);
    static native long importYuvProbe(HardwareBuffer image);
    static native int texture(long handle);
    static native void close(long handle);
    static native int surfaceDataSpace(Surface surface);
    static native int surfaceFormat(Surface surface);
    static native boolean setPqDataSpace(Surface surface);
}
