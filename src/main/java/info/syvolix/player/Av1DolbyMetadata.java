/*
 * Walks the OBUs of an AV1 sample in a ByteBuffer, tags metadata OBUs as HDR10+ or Dolby Vision
 * T.35, and removes the chosen kinds in place. The strip methods differ only in which kinds filter
 * drops and whether a Dolby OBU must be present. Each returns how many OBUs it removed, and 0
 * means the buffer is unchanged.
 */
package info.syvolix.player;

import java.nio.Buffer;
import java.nio.ByteBuffer;

final class Av1DolbyMetadata {
    private Av1DolbyMetadata() {}

    static int stripHdr10Plus(ByteBuffer sample) {
        // Drops HDR10+ OBUs only when the sample also carries Dolby Vision metadata.
        return filter(sample, false, true, true);
    }

    static int stripForBase(ByteBuffer sample, boolean backwardCompatible) {
        // Always drops Dolby Vision OBUs, and HDR10+ ones too unless backwardCompatible.
        return filter(sample, true, !backwardCompatible, false);
    }

    static int stripHdr10PlusOnly(ByteBuffer sample) {
        return filter(sample, false, true, false);
    }

    static boolean hasHdr10Plus(ByteBuffer sample) {
        int found = 0;
        for (int i = 0; i < sample.limit(); ) {
            long location = obu(sample, i, sample.limit());
            if (location < 0) return false;
            int end = (int) location;
            int payload = (int) (location >>> 32);
            found |= metadata(sample, i, payload, end) == 1 ? 1 : 0;
            i = end;
        }
        return found != 0;
    }

    private static int filter(ByteBuffer sample, boolean removeItut, boolean removeSt, boolean needItut) {
        int limit = sample.limit();
        int position = sample.position();
        int found = 0;
        boolean itut = false;
        // A counting pass runs first, so a malformed OBU, or nothing to remove, returns 0 before
        // any byte is moved.
        for (int i = 0; i < limit; ) {
            long location = obu(sample, i, limit);
            if (location < 0) return 0;
            int end = (int) location;
            int payload = (int) (location >>> 32);
            int type = metadata(sample, i, payload, end);
            if ((type == 1 && removeSt) || (type == 2 && removeItut)) found++;
            itut |= type == 2;
            i = end;
        }
        if (found == 0 || (needItut && !itut)) return 0;
        // Compact the kept OBUs towards the start of the buffer.
        int writer = 0;
        // This pass skips the -1 check because the first pass already parsed the same bytes;
        // writer never passes i, so copying forward byte by byte never overwrites unread bytes.
        for (int i = 0; i < limit; ) {
            long location = obu(sample, i, limit);
            int end = (int) location;
            int payload = (int) (location >>> 32);
            int type = metadata(sample, i, payload, end);
            boolean remove = (type == 1 && removeSt) || (type == 2 && removeItut);
            if (!remove) {
                // With kept OBUs of 10 and 30 bytes around a removed 20-byte one, the last OBU
                // moves from offset 30 to 10 and the limit ends at 40.
                if (writer != i) {
                    for (int j = 0; j < end - i; j++) sample.put(writer + j, sample.get(i + j));
                }
                writer += end - i;
            }
            i = end;
        }
        ((Buffer) sample).limit(writer);
        ((Buffer) sample).position(Math.min(position, writer));
        return found;
    }

    // Returns the payload offset in the high 32 bits and the OBU end in the low 32 bits, or -1.
    private static long obu(ByteBuffer sample, int start, int limit) {
        int header = sample.get(start) & 0xff;
        // Per the AV1 OBU header, the forbidden and reserved bits must be clear and the size field
        // present, since the OBU end can only be found through it.
        if ((header & 0x81) != 0 || (header & 2) == 0) return -1;
        // Bit 2 flags an extension byte, which is skipped.
        int position = start + 1 + ((header & 4) != 0 ? 1 : 0);
        if (position >= limit) return -1;
        long size = 0;
        // The size is LEB128 of at most 8 bytes: 0x85 then 0x01 gives 5 + (1 << 7) = 133.
        for (int shift = 0; shift < 56; shift += 7) {
            if (position >= limit) return -1;
            int value = sample.get(position++) & 0xff;
            size |= (long) (value & 0x7f) << shift;
            if ((value & 0x80) == 0) {
                if (size > limit - position) return -1;
                return ((long) position << 32) | (position + (int) size);
            }
        }
        return -1;
    }

    // Returns 1 for HDR10+ and 2 for Dolby Vision ITU-T T.35 metadata OBUs, otherwise 0.
    private static int metadata(ByteBuffer sample, int start, int payload, int end) {
        // Bits 3 to 6 of the header give the OBU type, which must be 5 for metadata.
        if (((sample.get(start) & 0xff) >>> 3 & 0xf) != 5 || end - payload < 8) return 0;
        int itu = sample.get(payload) & 0xff;
        int country = sample.get(payload + 1) & 0xff;
        int provider = sample.get(payload + 2) & 0xff;
        if (itu != 4 || country != 0xb5 || provider != 0) return 0;
        if ((sample.get(payload + 3) & 0xff) == 0x3c
                && (sample.get(payload + 4) & 0xff) == 0
                && (sample.get(payload + 5) & 0xff) == 1
                && (sample.get(payload + 6) & 0xff) == 4
                && ((sample.get(payload + 7) & 0xff) == 0 || (sample.get(payload + 7) & 0xff) == 1)) return 1;
        // The second pattern reads up to payload + 10, hence its extra length check.
        return end - payload >= 11
                        && (sample.get(payload + 3) & 0xff) == 0x3b
                        && (sample.get(payload + 4) & 0xff) == 0
                        && (sample.get(payload + 5) & 0xff) == 0
                        && (sample.get(payload + 6) & 0xff) == 8
                        && (sample.get(payload + 7) & 0xff) == 0
                        && (sample.get(payload + 8) & 0xff) == 0x37
                        && (sample.get(payload + 9) & 0xff) == 0xcd
                        && (sample.get(payload + 10) & 0xff) == 8
                ? 2
                : 0;
    }
}
