/*
 * Stand-in for the native library "tzdolby" on the host JVM, not production code. It implements
 * DolbyNal.process at the NAL level on the Annex B HEVC access unit (start codes, as the extractors
 * hand it to the decoder) at the start of a direct ByteBuffer, rewriting it in place:
 *   route 1 (mode & 3 == 1, to P8.1) drops the EL NAL units (type 63) and keeps the RPU (type 62)
 *   as it is, so it never reports a converted RPU (0x20); route 2 (base) drops EL and RPU;
 *   mode & 4 removes HDR10+ SEI messages (ITU-T T.35, provider 0x003C).
 * Result: (flags << 32) | new length, or -1 for data it cannot parse. Flags: 1 base-layer slices,
 * 2 EL, 4 RPU, 0x40 HDR10+ SEI. RPU profile bits and MEL/FEL need RPU parsing and stay 0.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/* Length of the start code at p (3 or 4), or 0. */
static size_t start_code(const uint8_t *p, size_t left) {
    if (left >= 3 && p[0] == 0 && p[1] == 0 && p[2] == 1) return 3;
    if (left >= 4 && p[0] == 0 && p[1] == 0 && p[2] == 0 && p[3] == 1) return 4;
    return 0;
}

static int hdr10plus(const uint8_t *p, size_t n) {
    return n >= 7 && p[0] == 0xB5 && p[1] == 0 && p[2] == 0x3C && p[3] == 0 && p[4] == 1
            && p[5] == 4 && (p[6] == 0 || p[6] == 1);
}

/* Removes emulation prevention bytes of the NAL payload into rbsp; returns its length. */
static size_t unescape(const uint8_t *in, size_t n, uint8_t *rbsp) {
    size_t out = 0, zeros = 0;
    for (size_t i = 0; i < n; i++) {
        if (zeros >= 2 && in[i] == 3) { zeros = 0; continue; }
        zeros = in[i] == 0 ? zeros + 1 : 0;
        rbsp[out++] = in[i];
    }
    return out;
}

static size_t escape(const uint8_t *rbsp, size_t n, uint8_t *out) {
    size_t o = 0, zeros = 0;
    for (size_t i = 0; i < n; i++) {
        if (zeros >= 2 && rbsp[i] <= 3) { out[o++] = 3; zeros = 0; }
        zeros = rbsp[i] == 0 ? zeros + 1 : 0;
        out[o++] = rbsp[i];
    }
    return o;
}

/*
 * Walks the SEI messages of a prefix/suffix SEI NAL (nal, n bytes with its 2-byte header), sets
 * 0x40 in *flags for HDR10+ and, when strip is set, writes the NAL without them to out. Returns
 * the bytes written to out (0: nothing left, the NAL goes), n unchanged when nothing was removed
 * (out untouched), or -1 when the messages do not parse.
 */
static long sei(const uint8_t *nal, size_t n, int strip, int *flags, uint8_t *out) {
    uint8_t *rbsp = malloc(n), *kept = malloc(n + 1);
    size_t length = unescape(nal + 2, n - 2, rbsp), pos = 0, keep = 0;
    int removed = 0;
    long result = -1;
    if (!rbsp || !kept) goto done;
    while (pos < length && !(pos == length - 1 && rbsp[pos] == 0x80)) {
        size_t start = pos, type = 0, size = 0;
        while (pos < length && rbsp[pos] == 0xFF) type += rbsp[pos++];
        if (pos >= length) goto done;
        type += rbsp[pos++];
        while (pos < length && rbsp[pos] == 0xFF) size += rbsp[pos++];
        if (pos >= length) goto done;
        size += rbsp[pos++];
        if (size > length - pos) goto done;
        int plus = type == 4 && hdr10plus(rbsp + pos, size);
        if (plus) *flags |= 0x40;
        pos += size;
        if (plus && strip) { removed = 1; continue; }
        memcpy(kept + keep, rbsp + start, pos - start);
        keep += pos - start;
    }
    if (!removed) { result = (long) n; goto done; }
    if (keep == 0) { result = 0; goto done; }
    kept[keep++] = 0x80;
    out[0] = nal[0];
    out[1] = nal[1];
    result = 2 + (long) escape(kept, keep, out + 2);
done:
    free(rbsp);
    free(kept);
    return result;
}

JNIEXPORT jlong JNICALL Java_info_syvolix_player_DolbyNal_process(JNIEnv *env, jclass type,
        jobject block, jint size, jint mode) {
    uint8_t *data = (*env)->GetDirectBufferAddress(env, block);
    if (data == NULL || size < 0 || size > (*env)->GetDirectBufferCapacity(env, block)) return -1;
    size_t n = (size_t) size, pos = 0, written = 0;
    int route = mode & 3, strip = (mode & 4) != 0, flags = 0;
    /* Rewritten SEI NAL units can gain an escape byte, so the result is built aside. */
    uint8_t *out = malloc(2 * n + 16);
    if (out == NULL) return -1;
    if (start_code(data, n) == 0) { free(out); return -1; }
    while (pos < n) {
        size_t begin = pos, nal = pos + start_code(data + pos, n - pos), end = nal;
        while (end < n && !(data[end] == 0 && start_code(data + end, n - end))) end++;
        /* Zero bytes after the NAL unit's last byte are trailing_zero_8bits. */
        size_t last = end;
        while (last > nal && data[last - 1] == 0) last--;
        if (last - nal < 2 || (data[nal] & 0x80)) { free(out); return -1; }
        int nut = (data[nal] >> 1) & 0x3F;
        int drop = 0;
        if (nut < 32) flags |= 1;
        else if (nut == 62) { flags |= 4; drop = route == 2; }
        else if (nut == 63) { flags |= 2; drop = route == 1 || route == 2; }
        if (!drop && (nut == 39 || nut == 40)) {
            size_t header = nal - begin;
            long rewritten = sei(data + nal, last - nal, strip, &flags, out + written + header);
            if (rewritten < 0) { free(out); return -1; }
            if (rewritten == 0) drop = 1;
            else if ((size_t) rewritten != last - nal) {
                memcpy(out + written, data + begin, header);
                written += header + (size_t) rewritten;
                pos = end;
                continue;
            }
        }
        if (!drop) {
            memcpy(out + written, data + begin, end - begin);
            written += end - begin;
        }
        pos = end;
    }
    if (written > n) { free(out); return -1; }
    memcpy(data, out, written);
    free(out);
    return ((jlong) flags << 32) | (jlong) written;
}
