/*
 * Splits an HEVC Annex B access unit into two streams. The base stream gets layer-0 NAL units. The
 * second stream gets type 62 units and the inner unit of each type 63 envelope, and every unit in
 * both is re-prefixed with a 4-byte start code. Flags record whether RPU, base VCL and enhancement
 * VCL units were present. DrainWatchdog reports when a sent-frame count stops changing.
 * MissingElPolicy allows up to two base pictures in a row without enhancement and at most 32
 * pending timestamps, which callers remove through skipBase.
 */
package info.syvolix.player;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;

final class FelPacket {
    final byte[] base;
    final byte[] enhancement;
    final boolean hasRpu;
    final boolean hasBaseVcl;
    final boolean hasEl;

    private FelPacket(byte[] base, byte[] enhancement, boolean hasRpu, boolean hasBaseVcl, boolean hasEl) {
        this.base = base;
        this.enhancement = enhancement;
        this.hasRpu = hasRpu;
        this.hasBaseVcl = hasBaseVcl;
        this.hasEl = hasEl;
    }

    // Splits an Annex B access unit into base-layer NAL units and enhancement/RPU NAL units.
    static FelPacket split(byte[] access) {
        if (access == null || access.length == 0) {
            return new FelPacket(new byte[0], new byte[0], false, false, false);
        }
        if (access.length > 32 << 20) throw new IllegalArgumentException("FEL packet exceeds 32 MiB");
        ByteArrayOutputStream layerZero = new ByteArrayOutputStream();
        ByteArrayOutputStream layerOne = new ByteArrayOutputStream();
        int offset = start(access, 0);
        // The input must contain a start code, and any bytes before the first one must all be
        // zero.
        if (offset < 0) throw new IllegalArgumentException("FEL requires Annex B");
        for (int index = 0; index < offset; index++) {
            if (access[index] != 0) throw new IllegalArgumentException("Invalid Annex B prefix");
        }
        boolean rpu = false, baseVcl = false, enhancement = false;
        while (offset < access.length) {
            // Skips the 3- or 4-byte start code to reach the NAL header; the unit runs to the next
            // start code or to the end of the array.
            int code = offset + (access[offset + 2] == 1 ? 3 : 4);
            int next = start(access, code);
            if (next < 0) next = access.length;
            // Needs a two-byte header with the top bit clear and a non-zero value in the low three
            // bits of the second byte.
            if (next - code < 2 || (access[code] & 128) != 0 || (access[code + 1] & 7) == 0) {
                throw new IllegalArgumentException("Invalid HEVC NAL header");
            }
            int type = (access[code] >> 1) & 63;
            if (type == 63) {
                // NAL type 63 wraps an enhancement-layer NAL unit behind a second header.
                int enhancementHeader = code + 2;
                if (next - enhancementHeader < 2
                        || (access[enhancementHeader] & 128) != 0
                        || (access[enhancementHeader + 1] & 7) == 0) {
                    throw new IllegalArgumentException("Truncated EL envelope");
                }
                put(layerOne, access, enhancementHeader, next);
                // The enhancement flag is set only when the inner unit's type is 31 or lower.
                enhancement |= ((access[enhancementHeader] >> 1) & 63) <= 31;
                offset = next;
                continue;
            }
            // The 6-bit layer id spans the last bit of the first header byte and the top five bits
            // of the second.
            int layer = ((access[code] & 1) << 5) | ((access[code + 1] & 255) >> 3);
            if (type == 62) {
                put(layerOne, access, code, next);
                rpu = true;
            } else if (layer != 0) {
                throw new IllegalArgumentException("Unsupported non-envelope HEVC layer");
            } else {
                put(layerZero, access, code, next);
                baseVcl |= type <= 31;
            }
            offset = next;
        }
        return new FelPacket(layerZero.toByteArray(), layerOne.toByteArray(), rpu, baseVcl, enhancement);
    }

    private static int start(byte[] value, int from) {
        // Returns the index of the first 3- or 4-byte start code at or after from, or -1 if there
        // is none.
        for (int index = from; index + 2 < value.length; index++) {
            if (value[index] == 0 && value[index + 1] == 0) {
                if (value[index + 2] == 1) return index;
                if (index + 3 < value.length && value[index + 2] == 0 && value[index + 3] == 1) return index;
            }
        }
        return -1;
    }

    private static void put(ByteArrayOutputStream target, byte[] value, int start, int end) {
        target.write(0);
        target.write(0);
        target.write(0);
        target.write(1);
        target.write(value, start, end - start);
    }

    static final class DrainWatchdog {
        /**
         * A value of -1 means unarmed; the next call records its time as the baseline.
         */
        private long since = -1;
        private long token;

        /**
         * Any change in framesSent resets the baseline. For example, calls at 0 and then 3001 with
         * the same count return false and then true.
         */
        boolean stalled(long now, long framesSent) {
            if (since < 0 || framesSent != token) {
                since = now;
                token = framesSent;
                return false;
            }
            return now - since > 3_000;
        }

        void reset() {
            since = -1;
            token = 0;
        }
    }

    static final class MissingElPolicy {
        private final Set<Long> skippedBase = new HashSet<>();
        private int consecutive;

        /**
         * Returns 0 when the packet has no base VCL or when enhancement is present, and
         * enhancement also clears the run. Otherwise it returns the run length, 1 or 2, and the
         * third base-only picture in a row throws.
         */
        int accept(FelPacket packet, long timestampUs) {
            if (!packet.hasBaseVcl) return 0;
            if (packet.hasEl) {
                consecutive = 0;
                return 0;
            }
            if (consecutive >= 2) {
                throw new IllegalStateException("FEL source has more than two consecutive BL pictures without EL at PTS " + timestampUs);
            }
            // A timestamp that is already pending is allowed past the cap, because adding it does
            // not grow the set.
            if (skippedBase.size() >= 32 && !skippedBase.contains(timestampUs)) {
                throw new IllegalStateException("FEL missing-EL skip queue exceeded 32 pending pictures");
            }
            consecutive++;
            skippedBase.add(timestampUs);
            return consecutive;
        }

        boolean skipBase(long timestampUs) {
            // Removing the entry means each pending timestamp is skipped only once.
            return skippedBase.remove(timestampUs);
        }

        void reset() {
            skippedBase.clear();
            consecutive = 0;
        }
    }
}
