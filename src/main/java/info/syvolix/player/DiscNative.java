/*
 * JNI bindings to the bundled tzbluray library, which is loaded when the class is first
 * initialized. open and openTree return a handle that the other calls take and that close
 * releases. The menu calls start navigation, poll for command arrays, fetch overlay pixels and
 * send key commands.
 */
package info.syvolix.player;

import java.io.IOException;

final class DiscNative {
    static { System.loadLibrary("tzbluray"); }
    private DiscNative() { }

    static native long open(String folder) throws IOException;
    /**
     * DiscFile passes a DiscAccess or DiscSmbAccess object here.
     */
    static native long openTree(Object access) throws IOException;
    static native long[][] titles(long handle) throws IOException;
    static native long[] select(long handle, int titleIndex) throws IOException;
    static native int read(long handle, byte[] buffer) throws IOException;
    static native long seek(long handle, long position) throws IOException;
    static native long position(long handle);
    static native long size(long handle);
    static native void close(long handle);

    static native void menuStart(long handle) throws IOException;
    static native long[] menuPoll(long handle, long position, boolean playlistEnded) throws IOException;
    static native int[] menuImage(long handle, long position);
    static native void menuKey(long handle, int key);
    static native int flags(long handle);
}
