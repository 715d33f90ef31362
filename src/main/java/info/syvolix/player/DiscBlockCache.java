/*
 * Serves byte ranges of a disc source from blocks aligned to multiples of blockSize. A missing
 * block is loaded through the caller's loader and kept in an insertion-ordered map whose total
 * length stays within capacity. Every method takes one lock, so a load runs while the lock is
 * held. clear drops blocks but keeps the loaded and reused counters reported by stats.
 */
package info.syvolix.player;

import java.io.EOFException;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Block cache for disc reads; once the byte capacity is exceeded the oldest
 * inserted blocks are evicted first.
 */
final class DiscBlockCache {

    /**
     * The false access-order flag keeps insertion order, so a cache hit does not save a block from
     * eviction.
     */
    private final LinkedHashMap<String, byte[]> blocks
            = new LinkedHashMap<>(16, .75f, false);
    private final int blockSize;
    private final int capacity;
    private int bytes;
    private long loaded, reused;

    DiscBlockCache(int blockSize, int capacity) {
        // A capacity of at least one block means emptying the map always makes room for any single
        // block.
        if (blockSize <= 0 || capacity < blockSize) {
            throw new IllegalArgumentException();
        }
        this.blockSize = blockSize;
        this.capacity = capacity;
    }

    synchronized int read(String source, long byteSize, long position,
            byte[] target, int length, DiscReadAhead.Source loader) throws IOException {
        if (byteSize < 0 || position < 0 || length < 0) {
            throw new IOException("Invalid disc range");
        }
        int wanted = (int) Math.min(Math.min(length, target.length),
                Math.max(0, byteSize - position));
        int done = 0;
        while (done < wanted) {
            long current = position + done;
            long start = current - current % blockSize;
            // The total size is part of the key, so the same source read with a different size
            // gets separate blocks.
            String id = source + "\n" + byteSize + "\n" + start;
            byte[] data = blocks.get(id);
            if (data == null) {
                // The last block may be short: with blockSize 4096 and byteSize 10000, the block
                // at 8192 holds 1808 bytes.
                int expected = (int) Math.min(blockSize, byteSize - start);
                while (bytes + expected > capacity && !blocks.isEmpty()) {
                    Iterator<byte[]> oldest = blocks.values().iterator();
                    bytes -= oldest.next().length;
                    oldest.remove();
                }
                data = new byte[expected];
                // A short load throws after eviction has already freed space, and nothing is
                // inserted for that block.
                if (loader.read(start, data, expected) != expected) {
                    throw new EOFException("Short disc block");
                }
                blocks.put(id, data);
                bytes += expected;
                loaded += expected;
            } else {
                reused += Math.min(wanted - done, data.length - (int) (current - start));
            }
            int fromBlock = (int) (current - start);
            int count = Math.min(wanted - done, data.length - fromBlock);
            System.arraycopy(data, fromBlock, target, done, count);
            done += count;
        }
        return done;
    }

    synchronized int bytes() { return bytes; }

    synchronized String stats() {
        return "capacity=" + capacity + ", loaded=" + loaded
                + ", reused=" + reused;
    }

    synchronized void clear() {
        blocks.clear();
        bytes = 0;
    }
}
