package info.syvolix.player;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Stand-in for the memory-mapped APK reads of Android's APK signature verifier, not production
 * code: on a JVM the framework's mapping cannot build its buffer, so this reads the same bytes
 * of the file with positional reads. The verifier itself (PackageManager.getPackageArchiveInfo
 * with signing certificates) stays Android's own. Registered in robolectric.properties.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public final class ApkFileData {
    @RealObject private Object real;

    @Implementation
    protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset, int size)
            throws Exception {
        FileDescriptor fd = (FileDescriptor) field("mFd");
        long start = (long) field("mFilePosition") + offset;
        // The region is copied into a heap buffer, whereas Android's MemoryMappedFileDataSource
        // maps it with mmap and hands the digester a direct buffer over the mapping.
        ByteBuffer bytes = ByteBuffer.allocate(size);
        // The channel shares the verifier's descriptor and is left open: the verifier closes it.
        FileChannel channel = new FileInputStream(fd).getChannel();
        while (bytes.hasRemaining()) {
            if (channel.read(bytes, start + bytes.position()) < 0) throw new IOException("APK shorter than expected");
        }
        bytes.flip();
        Method consume = Class.forName("android.util.apk.DataDigester", false, real.getClass().getClassLoader())
                .getMethod("consume", ByteBuffer.class);
        consume.setAccessible(true);
        try {
            consume.invoke(digester, bytes);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    private Object field(String name) throws ReflectiveOperationException {
        Field field = real.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(real);
    }
}
