/*
 * Turns one LPCM payload with a 4-byte header into interleaved little-endian PCM plus its channel
 * count, rate and bit depth. It returns null when the header codes or the size are not supported.
 */
package info.syvolix.player;

/** Decodes Blu-ray LPCM payloads to PCM. */
final class BluRayPcm {

  final int channels;
  final int rate;
  final int bits;
  final byte[] data;

  private BluRayPcm(int channels, int rate, int bits, byte[] data) {
    this.channels = channels;
    this.rate = rate;
    this.bits = bits;
    this.data = data;
  }

  static BluRayPcm decode(byte[] payload) {
    if (payload == null || payload.length < 4) {
      return null;
    }
    // Byte 2 holds the layout code in its high nibble and the rate code in its low nibble; the top
    // two bits of byte 3 give the sample width.
    int channelConfig = (payload[2] & 255) >> 4;
    int rateCode = payload[2] & 15;
    int bitCode = (payload[3] & 255) >> 6;
    int rate = rateCode == 1 ? 48000 : rateCode == 4 ? 96000 : rateCode == 5 ? 192000 : 0;
    int bits = bitCode == 1 ? 16 : bitCode == 3 ? 24 : 0;
    // Indexed by layout code, each entry lists which coded channel feeds each output channel. A
    // null entry rejects that code.
    int[][] channels = {
      null,
      {0},
      null,
      {0, 1},
      {0, 1, 2},
      {0, 1, -1, -1, -1, -1, 2},
      {0, 1, 2, -1, -1, -1, 3},
      {0, 1, 2, 3},
      {0, 1, 2, 3, 4},
      {0, 1, 2, 5, 3, 4},
      {0, 1, 2, -1, 4, 5, 3, 6},
      {0, 1, 2, 7, 4, 5, 3, 6},
      null,
      null,
      null,
      null
    };
    // Coded channels per layout code, rounded up to even below. Example: code 4 has 3, padded to
    // 4, so a 24-bit frame takes 12 bytes and gives 9 output bytes.
    int[] slots = {0, 1, 0, 2, 3, 3, 4, 4, 5, 6, 7, 8, 0, 0, 0, 0};
    int[] map = channels[channelConfig];
    if (map == null || rate == 0 || bits == 0) {
      return null;
    }
    int channelCount = map.length;
    int bytesPerSample = bits / 8;
    int bytesPerFrame = ((slots[channelConfig] + 1) & -2) * bytesPerSample;
    int pcmBytes = payload.length - 4;
    // An empty payload or a partial frame gives null rather than a cut-off result.
    if (pcmBytes == 0 || pcmBytes % bytesPerFrame != 0) {
      return null;
    }
    byte[] result = new byte[(pcmBytes / bytesPerFrame) * channelCount * bytesPerSample];
    int out = 0;
    // Big-endian samples in, little-endian samples out; negative map entries are silent.
    for (int frame = 4; frame < payload.length; frame += bytesPerFrame) {
      for (int channel : map) {
        for (int byteIndex = bytesPerSample - 1; byteIndex >= 0; byteIndex--) {
          result[out++] =
              channel < 0
                  ? 0
                  : payload[frame + channel * bytesPerSample + byteIndex];
        }
      }
    }
    return new BluRayPcm(channelCount, rate, bits, result);
  }
}
