/*
 * Finds zero-sized "cuvv" boxes inside HEVC sample entries of an MP4 held in memory and rewrites
 * their size as the box is read. find walks trak, mdia, minf and stbl down to stsd, then scans
 * each hvc1 or hev1 entry with children, collecting offset-to-size patches in discovery order.
 * wrap returns an ExtractorInput whose every read and peek overwrites the four size bytes of each
 * patch that falls in the returned range. Patch keys in wrap are stream positions, while find's
 * keys are offsets into the scanned array.
 */
package info.syvolix.player;

import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ForwardingExtractorInput;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

final class Mp4ChildSizeRepair {
  static Map<Integer, Integer> find(byte[] data) {
    LinkedHashMap<Integer, Integer> patches = new LinkedHashMap<>();
    // Arrays over 16 MiB are not scanned and give an empty map.
    if (data.length <= 16_777_216) walk(data, 0, data.length, 0, patches);
    return patches;
  }

  /**
   * Returns the box's end offset, or -1 when fewer than eight header bytes remain, the declared
   * size is smaller than the header, or the box runs past limit.
   */
  private static int end(byte[] data, int start, int limit) {
    if (start < 0 || start + 8 > limit) return -1;
    long size = DolbyMp4Config.size(data, start);
    return size < DolbyMp4Config.header(data, start) || size > limit - start
        ? -1 : start + (int) size;
  }

  private static boolean tag(byte[] data, int start, String value) {
    return DolbyMp4Config.tag(data, start + 4, value);
  }

  private static void walk(byte[] data, int cursor, int end, int depth,
      Map<Integer, Integer> patches) {
    // Nesting is limited to six levels, depths 0 through 5.
    if (depth > 5) return;
    while (cursor + 8 <= end) {
      int next = end(data, cursor, end);
      if (next < 0) return;
      int child = cursor + DolbyMp4Config.header(data, cursor);
      if (tag(data, cursor, "trak") || tag(data, cursor, "mdia")
          || tag(data, cursor, "minf") || tag(data, cursor, "stbl")) {
        walk(data, child, next, depth + 1, patches);
      } else if (tag(data, cursor, "stsd") && child + 8 <= next) {
        // stsd is a full box: four version and flag bytes come before the entry count, so entries
        // begin at child + 8. More than 64 entries stops this level of the scan.
        long entries = DolbyMp4Config.u32(data, child + 4);
        if (entries > 64) return;
        int item = child + 8;
        for (int index = 0; index < entries; index++) {
          int itemEnd = end(data, item, next);
          if (itemEnd < 0) return;
          // Child boxes of an HEVC sample entry start after its 78-byte visual fields.
          if (tag(data, item, "hvc1") || tag(data, item, "hev1"))
            children(data, item + DolbyMp4Config.header(data, item) + 78,
                itemEnd, patches);
          item = itemEnd;
        }
      }
      cursor = next;
    }
  }

  /**
   * hevc turns on only after an hvcC box at least 31 bytes long, so a cuvv before it is not
   * patched.
   */
  private static void children(byte[] data, int cursor, int end,
      Map<Integer, Integer> patches) {
    boolean hevc = false;
    while (cursor + 8 <= end) {
      // A zero-sized cuvv box after hvcC is given the size of the rest of the entry.
      if (hevc && tag(data, cursor, "cuvv")
          && DolbyMp4Config.u32(data, cursor) == 0) {
        int size = end - cursor;
        if (size >= 16) {
          patches.put(cursor, size);
          return;
        }
      }
      int next = end(data, cursor, end);
      if (next < 0) return;
      if (tag(data, cursor, "hvcC") && next - cursor >= 31) hevc = true;
      cursor = next;
    }
  }

  static ExtractorInput wrap(ExtractorInput input,
      Map<Long, Integer> patches) {
    // With nothing to patch, the original input is returned unwrapped.
    if (patches.isEmpty()) return input;
    return new ForwardingExtractorInput(input) {
      // Overwrites the big-endian box sizes that fall inside the bytes just read.
      private void patch(byte[] buffer, int offset, int count,
          long position) {
        // A negative count means end of input, so nothing is written.
        if (count <= 0) return;
        for (Map.Entry<Long, Integer> entry : patches.entrySet())
          for (int byteIndex = 0; byteIndex < 4; byteIndex++) {
            long absolute = entry.getKey() + byteIndex - position;
            if (absolute >= 0 && absolute < count) {
              buffer[offset + (int) absolute] = (byte) (entry.getValue()
                  >>> (24 - byteIndex * 8));
            }
          }
      }

      @Override public int read(byte[] buffer, int offset, int length)
          throws IOException {
        // The position is taken before the read, since reading advances it.
        long position = getPosition();
        int count = super.read(buffer, offset, length);
        patch(buffer, offset, count, position);
        return count;
      }

      @Override public boolean readFully(byte[] buffer, int offset,
          int length, boolean allowEnd) throws IOException {
        long position = getPosition();
        boolean read = super.readFully(buffer, offset, length, allowEnd);
        // false means end of input was reached and the buffer holds no complete data.
        if (read) patch(buffer, offset, length, position);
        return read;
      }

      @Override public void readFully(byte[] buffer, int offset,
          int length) throws IOException {
        long position = getPosition();
        super.readFully(buffer, offset, length);
        patch(buffer, offset, length, position);
      }

      @Override public int peek(byte[] buffer, int offset, int length)
          throws IOException {
        // Peeks use the separate peek position, which can run ahead of the read position.
        long position = getPeekPosition();
        int count = super.peek(buffer, offset, length);
        patch(buffer, offset, count, position);
        return count;
      }

      @Override public boolean peekFully(byte[] buffer, int offset,
          int length, boolean allowEnd) throws IOException {
        long position = getPeekPosition();
        boolean read = super.peekFully(buffer, offset, length, allowEnd);
        if (read) patch(buffer, offset, length, position);
        return read;
      }

      @Override public void peekFully(byte[] buffer, int offset, int length)
          throws IOException {
        long position = getPeekPosition();
        super.peekFully(buffer, offset, length);
        patch(buffer, offset, length, position);
      }
    };
  }
}
