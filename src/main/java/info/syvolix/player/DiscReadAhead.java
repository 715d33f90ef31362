/*
 * Serves positioned reads from a single cached window over a source of known size. A request is
 * copied from the window when it covers the position; otherwise the window is refilled from the
 * source, starting at that position.
 */
package info.syvolix.player;

import java.io.EOFException;
import java.io.IOException;

final class DiscReadAhead {
    interface Source { int read(long position, byte[] buffer, int length) throws IOException; }

    private final Source source;
    private final long size;
    private final byte[] cache;
    /**
     * -1 marks an empty window.
     */
    private long start = -1L;
    private int length;

    DiscReadAhead(long size, int cacheSize, Source source) {
        if (size < 0L || cacheSize <= 0) throw new IllegalArgumentException();
        this.size = size;
        this.cache = new byte[cacheSize];
        this.source = source;
    }

    int read(long position, int requested, byte[] destination) throws IOException {
        if (position < 0L || requested < 0) throw new IOException("Invalid read range");
        // Clamped to the request, the destination and the bytes left, e.g. size 100, position 90,
        // requested 50 gives 10.
        int target = (int) Math.min(Math.min(requested, destination.length),
                Math.max(0L, size - position));
        int copied = 0;
        while (copied < target) {
            long current = position + copied;
            if (start < 0L || current < start || current - start >= length) {
                // The window is emptied before the fill, so a failing read leaves no stale data
                // behind.
                start = -1L;
                length = 0;
                int read = source.read(current, cache,
                        (int) Math.min(cache.length, size - current));
                // Zero, negative or oversized reads end the copy, so the loop cannot spin without
                // progress.
                if (read <= 0 || read > cache.length)
                    throw new EOFException("Short disc read");
                start = current;
                length = read;
            }
            int offset = (int) (current - start);
            int available = Math.min(target - copied, length - offset);
            System.arraycopy(cache, offset, destination, copied, available);
            copied += available;
        }
        return copied;
    }
}
