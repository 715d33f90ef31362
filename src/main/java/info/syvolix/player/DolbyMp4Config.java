/*
 * Scans the child boxes of an MP4 moov box for tracks whose single HEVC or Dolby Vision sample
 * entry carries a Dolby Vision configuration box, returning profile-20 records keyed by tkhd track
 * ID. parse walks the top-level boxes, track reads tkhd and hands mdia to descend, which follows
 * minf and stbl to stsd, and description checks the sample entry and its children. Every box bound
 * comes from end(), which refuses sizes that escape the parent, so a malformed box stops its
 * branch instead of reading past it.
 */
package info.syvolix.player;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

final class DolbyMp4Config {
  static final int MAX_MOOV = 16 * 1024 * 1024;

  /**
   * data holds moov's children from offset 0; input over MAX_MOOV returns an empty map.
   */
  static Map<String, DolbyVisionRecord> parse(byte[] data) {
    var tracks = new HashMap<String, DolbyVisionRecord>();
    if (data.length > MAX_MOOV) return tracks;
    for (int offset = 0; offset + 8 <= data.length;) {
      int end = end(data, offset, data.length);
      if (end < 0) break;
      if (tag(data, offset + 4, "trak")) track(data, offset + header(data, offset), end, tracks);
      offset = end;
    }
    return tracks;
  }

  private static void track(byte[] data, int start, int end, Map<String, DolbyVisionRecord> out) {
    String id = null;
    DolbyVisionRecord record = null;
    for (int offset = start; offset + 8 <= end;) {
      int child = end(data, offset, end);
      if (child < 0) return;
      int payload = offset + header(data, offset);
      if (tag(data, offset + 4, "tkhd") && payload + 4 <= child) {
        int version = data[payload] & 255;
        // track_ID follows version/flags and the two time fields: 4+8 bytes in version 0, 4+16 in
        // version 1, so it sits at 12 or 20.
        int trackId = payload + (version == 1 ? 20 : 12);
        if (version <= 1 && trackId + 4 <= child) id = Integer.toString((int) u32(data, trackId));
      } else if (tag(data, offset + 4, "mdia"))
        record = descend(data, payload, child, 0);
      offset = child;
    }
    // Tracks lacking a track ID, a record, or profile 20 are dropped; a repeated ID overwrites the
    // earlier entry.
    if (id != null && record != null && record.profile == 20) out.put(id, record);
  }

  private static DolbyVisionRecord descend(byte[] data, int start, int end, int depth) {
    // mdia is depth 0, minf 1 and stbl 2, so a depth above 3 stops nesting.
    if (depth > 3) return null;
    for (int offset = start; offset + 8 <= end;) {
      int child = end(data, offset, end);
      if (child < 0) return null;
      int payload = offset + header(data, offset);
      DolbyVisionRecord found = null;
      if (tag(data, offset + 4, "minf") || tag(data, offset + 4, "stbl"))
        found = descend(data, payload, child, depth + 1);
      else if (tag(data, offset + 4, "stsd"))
        found = description(data, payload, child);
      if (found != null) return found;
      offset = child;
    }
    return null;
  }

  private static DolbyVisionRecord description(byte[] data, int start, int end) {
    // After the 4-byte version/flags, entry_count must be exactly 1.
    if (start + 8 > end || u32(data, start + 4) != 1) return null;
    int entry = start + 8, entryEnd = end(data, entry, end);
    if (entryEnd < 0) return null;
    if (!(tag(data, entry + 4, "hvc1") || tag(data, entry + 4, "hev1")
        || tag(data, entry + 4, "dvh1") || tag(data, entry + 4, "dvhe"))) return null;
    // Skips the 78 bytes of visual sample entry fields that come before its child boxes.
    for (int offset = entry + header(data, entry) + 78; offset + 8 <= entryEnd;) {
      int childEnd = end(data, offset, entryEnd);
      if (childEnd < 0) return null;
      if (tag(data, offset + 4, "dvcC") || tag(data, offset + 4, "dvvC")
          || tag(data, offset + 4, "dvwC"))
        return DolbyVisionRecord.parse(Arrays.copyOfRange(data, offset + header(data, offset), childEnd));
      offset = childEnd;
    }
    return null;
  }

  static long u32(byte[] data, int o) {
    return ((long) (data[o] & 255) << 24) | ((long) (data[o + 1] & 255) << 16)
        | ((data[o + 2] & 255) << 8) | (data[o + 3] & 255);
  }

  /**
   * A size of 1 means a 64-bit size follows the type; a set top bit or a truncated box gives -1,
   * so the result fits in a positive long.
   */
  static long size(byte[] data, int o) {
    long size = u32(data, o);
    if (size != 1) return size;
    if (o + 16 > data.length || (data[o + 8] & 128) != 0) return -1;
    return (u32(data, o + 8) << 32) | u32(data, o + 12);
  }

  static int header(byte[] data, int o) {
    return u32(data, o) == 1 ? 16 : 8;
  }

  private static int end(byte[] data, int offset, int limit) {
    if (offset < 0 || offset + 8 > limit) return -1;
    var size = size(data, offset);
    // Size 0 runs to the limit: offset 8 with limit 100 gives size 92 and end 100.
    if (size == 0) size = limit - offset;
    // Sizes smaller than the header or past the limit give -1, which every caller treats as a
    // stop.
    return size < header(data, offset) || size > limit - offset ? -1 : offset + (int) size;
  }

  static boolean tag(byte[] data, int offset, String name) {
    if (offset < 0 || offset + 4 > data.length) return false;
    // Bytes are compared with chars directly, so the four-letter names must be ASCII.
    for (int i = 0; i < 4; i++) if (data[offset + i] != name.charAt(i)) return false;
    return true;
  }
}
