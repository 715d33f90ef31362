/*
 * Reads the AVI header list to collect, for each stream, an AVC decoder configuration record and
 * stream durations, and rewrites length-prefixed AVC samples into Annex B form. inspect walks the
 * top-level chunks and hands each strl list to stream. Header then carries the records, keyed by
 * strl order, and the durations used to correct the container duration.
 */
package info.syvolix.player;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

final class AviAvc {

  static final int LIMIT = 32 * 1024 * 1024;

  /**
   * Values of 2^31 and above come out negative, which the size checks reject.
   */
  static int le(byte[] data, int offset) {
    return (data[offset] & 0xff)
        | ((data[offset + 1] & 0xff) << 8)
        | ((data[offset + 2] & 0xff) << 16)
        | (data[offset + 3] << 24);
  }

  static boolean tag(byte[] data, int offset, String fourCc) {
    if (offset < 0 || offset > data.length - 4) return false;
    for (int i = 0; i < 4; i++) {
      if (data[offset + i] != fourCc.charAt(i)) return false;
    }
    return true;
  }

  static Header inspect(byte[] data) {
    Header header = new Header();
    int stream = 0;
    for (int offset = 0; offset <= data.length - 8; ) {
      int size = le(data, offset + 4);
      int start = offset + 8;
      // Parsing stops at the first chunk whose size overruns the data; chunks are padded to an
      // even length.
      if (size < 0 || size > data.length - start) break;
      if (tag(data, offset, "avih") && size >= 20) {
        int frameUs = le(data, start);
        int frames = le(data, start + 16);
        // Microseconds per frame times frame count: 40,000 times 250 gives 10,000,000 us.
        if (frameUs > 0 && frames > 0) header.mainUs = (long) frameUs * frames;
      } else if (size >= 4 && tag(data, offset, "LIST") && tag(data, start, "strl")) {
        byte[] avcc = stream(data, start + 4, start + size, header);
        if (avcc != null) header.streams.put(stream, avcc);
        // Every strl list advances the index, with or without a record, so keys follow stream
        // order.
        stream++;
      }
      offset = start + size + (size & 1);
    }
    return header;
  }

  private static byte[] stream(byte[] data, int offset, int end, Header header) {
    byte[] avcc = null;
    boolean video = false;
    for (; offset <= end - 8; ) {
      int size = le(data, offset + 4);
      int start = offset + 8;
      if (size < 0 || size > end - start) return null;
      if (tag(data, offset, "strh") && size >= 8) {
        video = tag(data, start, "vids");
        if (size >= 36) {
          int scale = le(data, offset + 28);
          int rate = le(data, offset + 32);
          int length = le(data, offset + 40);
          if (scale > 0 && rate > 0 && length > 0) {
            // length times scale over rate seconds: length 1000, scale 1001 and rate 30000 give
            // 33,366,667 us.
            long duration = Math.round((double) length * scale * 1_000_000d / rate);
            if (video) {
              header.videoUs = Math.max(header.videoUs, duration);
            } else if (tag(data, start, "auds")) {
              header.audioUs = Math.max(header.audioUs, duration);
            }
          }
        }
      }
      // The strf payload must be a BITMAPINFOHEADER of at least 40 bytes with an AVC compression
      // code, and the record after it needs version 1, the reserved length bits set and at least
      // one SPS.
      if (tag(data, offset, "strf")
          && size >= 47
          && le(data, start) >= 40
          && (tag(data, offset + 24, "AVC1")
              || tag(data, offset + 24, "avc1")
              || tag(data, offset + 24, "H264"))
          && data[offset + 48] == 1
          && (data[offset + 52] & 0xfc) == 0xfc
          && (data[offset + 53] & 0x1f) > 0) {
        avcc = Arrays.copyOfRange(data, offset + 48, start + size);
      }
      offset = start + size + (size & 1);
    }
    return video ? avcc : null;
  }

  static byte[] toAnnexB(byte[] sample, int length, int nalLengthSize) throws IOException {
    if (length < 0
        || length > sample.length
        || length > LIMIT
        || (nalLengthSize != 1 && nalLengthSize != 2 && nalLengthSize != 4)) {
      throw new IOException("Invalid AVI AVC chunk");
    }
    int offset = 0;
    int count = 0;
    // The first pass counts NAL units and stops at a zero or overrunning length.
    while (offset < length && length - offset >= nalLengthSize) {
      int nalSize = readBigEndian(sample, offset, nalLengthSize);
      if (nalSize <= 0 || nalSize > length - offset - nalLengthSize) break;
      offset += nalLengthSize + nalSize;
      count++;
    }
    if (offset != length) {
      // Lengths that don't cover the sample exactly are accepted only when the sample already
      // starts with a start code, and then it is returned as is.
      if (length >= 4
          && sample[0] == 0
          && sample[1] == 0
          && (sample[2] == 1 || (sample[2] == 0 && sample[3] == 1))) {
        return sample;
      }
      throw new IOException("Malformed length-delimited AVI AVC sample");
    }
    // Each NAL grows by 4 - nalLengthSize bytes: 100 bytes in three NALs with 2-byte lengths need
    // 106.
    long required = length + (long) (4 - nalLengthSize) * count;
    if (required > LIMIT) throw new IOException("AVI AVC sample too large");
    // With 4-byte lengths each prefix is overwritten in place by a start code, and the returned
    // array can be longer than length.
    byte[] output = nalLengthSize == 4 ? sample : new byte[(int) required];
    offset = 0;
    int destination = 0;
    while (offset < length) {
      // The length is read before the start code is written over it, which the in-place case
      // needs.
      int nalSize = readBigEndian(sample, offset, nalLengthSize);
      output[destination++] = 0;
      output[destination++] = 0;
      output[destination++] = 0;
      output[destination++] = 1;
      if (output != sample) {
        System.arraycopy(sample, offset + nalLengthSize, output, destination, nalSize);
      }
      offset += nalLengthSize + nalSize;
      destination += nalSize;
    }
    return output;
  }

  private static int readBigEndian(byte[] data, int offset, int bytes) {
    int value = 0;
    for (int i = 0; i < bytes; i++) {
      value = (value << 8) | (data[offset + i] & 0xff);
    }
    return value;
  }

  static final class Header {
    long mainUs;
    long videoUs;
    long audioUs;
    final Map<Integer, byte[]> streams = new HashMap<>();

    // Prefers the video duration when the container follows an audio stream far longer than the video.
    long duration(long containerUs) {
      if (streams.isEmpty() || videoUs <= 0 || mainUs <= 0 || audioUs <= 0) return containerUs;
      // The video duration must match the avih duration within max(100 ms, 1%).
      if (Math.abs(videoUs - mainUs) > Math.max(100_000, videoUs / 100)) return containerUs;
      // Container and audio at 7,200,000,000 us with video at 600,000,000 us: the gap exceeds 30
      // minutes and a tenth of the audio is 720,000,000, so videoUs is returned.
      return Math.abs(containerUs - audioUs) <= 100_000 && audioUs - videoUs >= 30 * 60_000_000L && audioUs / 10 > videoUs
          ? videoUs
          : containerUs;
    }
  }
}
