/*
 * Wraps an AVI extractor so that length-prefixed AVC video reaches the decoder in Annex B form.
 * The first read at position 0 peeks the RIFF header and hdrl list into headerInfo before
 * delegating. When the wrapped extractor asks for a video track that has a stored record, that
 * track is replaced by an AvcTrack, which sets codecs and initialization data and rewrites each
 * sample. The seek map is also passed through correctedSeekMap.
 */
package info.syvolix.player;

import androidx.media3.common.C;
import androidx.media3.common.DataReader;
import androidx.media3.common.Format;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.AvcConfig;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.ForwardingTrackOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class AviAvcExtractor implements Extractor {
  private final Extractor avi;
  /**
   * Kept so that seek can discard partly buffered samples.
   */
  private final List<AvcTrack> outputs = new ArrayList<>();
  private AviAvc.Header headerInfo = new AviAvc.Header();
  private boolean inspected;

  AviAvcExtractor(Extractor avi) {
    this.avi = avi;
  }

  @Override
  public boolean sniff(ExtractorInput input) throws IOException {
    return avi.sniff(input);
  }

  @Override
  public void init(ExtractorOutput output) {
    avi.init(
        new ExtractorOutput() {
          @Override
          public TrackOutput track(int id, int type) {
            TrackOutput base = output.track(id, type);
            // Track ids are looked up against the strl order that AviAvc.inspect uses as keys.
            byte[] record = headerInfo.streams.get(id);
            if (type == C.TRACK_TYPE_VIDEO && record != null) {
              try {
                // The low two bits of record byte 4 give the prefix size, so 0 gives 1, 1 gives 2
                // and 3 gives 4; toAnnexB rejects 3, so those tracks are left alone.
                int nalLengthSize = 1 + (record[4] & 0x3);
                if (nalLengthSize == 3) return base;
                // Parses a copy that claims 4-byte lengths, leaving headerInfo intact; the real
                // size stays in nalLengthSize.
                byte[] parsed = record.clone();
                parsed[4] |= 0x3;
                AvcConfig config = AvcConfig.parse(new ParsableByteArray(parsed));
                // Fewer than two initialization entries leave the track unchanged.
                if (config.initializationData.size() >= 2) {
                  AvcTrack track = new AvcTrack(base, config, nalLengthSize);
                  outputs.add(track);
                  return track;
                }
              } catch (IOException | RuntimeException ignored) {
                // An unparsable record leaves the track unchanged.
              }
            }
            return base;
          }

          @Override
          public void endTracks() {
            output.endTracks();
          }

          @Override
          public void seekMap(SeekMap seekMap) {
            output.seekMap(correctedSeekMap(headerInfo, seekMap));
          }
        });
  }

  static SeekMap correctedSeekMap(AviAvc.Header header, SeekMap base) {
    long durationUs = header.duration(base.getDurationUs());
    if (durationUs == base.getDurationUs()) return base;
    return new SeekMap() {
      @Override
      public boolean isSeekable() {
        return base.isSeekable();
      }

      @Override
      public long getDurationUs() {
        return durationUs;
      }

      @Override
      public SeekPoints getSeekPoints(long timeUs) {
        // Requests past the shortened duration map to its end.
        return base.getSeekPoints(Math.min(timeUs, durationUs));
      }
    };
  }

  @Override
  public void seek(long position, long timeUs) {
    // Partly gathered samples are discarded, so reading after the seek starts a new sample.
    for (AvcTrack output : outputs) output.filled = 0;
    avi.seek(position, timeUs);
  }

  @Override
  public void release() {
    avi.release();
  }

  @Override
  public int read(ExtractorInput input, PositionHolder seekHolder) throws IOException {
    // Inspection happens once, only at the start of input, and before the first delegated read, so
    // headerInfo is filled before reading goes on.
    if (!inspected && input.getPosition() == 0) {
      try {
        input.resetPeekPosition();
        // 12 bytes of RIFF header, 8 of LIST header and 4 of list type.
        byte[] riff = new byte[12 + 8 + 4];
        if (input.peekFully(riff, 0, riff.length, true)
            && AviAvc.tag(riff, 0, "RIFF")
            && AviAvc.tag(riff, 8, "AVI ")
            && AviAvc.tag(riff, 12, "LIST")
            && AviAvc.tag(riff, 20, "hdrl")) {
          // The LIST size includes the 4-byte list type already read, and lists over 2 MiB are
          // skipped.
          int listSize = AviAvc.le(riff, 16);
          if (listSize >= 4 && listSize <= 2 * 1024 * 1024) {
            byte[] header = new byte[listSize - 4];
            input.peekFully(header, 0, header.length);
            headerInfo = AviAvc.inspect(header);
          }
        }
        // Set even when the input is not AVI, so the check runs once.
        inspected = true;
      } finally {
        // Resetting the peek position lets the wrapped extractor read from the start.
        input.resetPeekPosition();
      }
    }
    return avi.read(input, seekHolder);
  }

  private static final class AvcTrack extends ForwardingTrackOutput {
    private final AvcConfig config;
    private final int nalLengthSize;
    private byte[] sample = new byte[0];
    private int expected;
    private int filled;
    /**
     * Size of the last converted sample, reported by sampleMetadata.
     */
    private int size;

    AvcTrack(TrackOutput output, AvcConfig config, int nalLengthSize) {
      super(output);
      this.config = config;
      this.nalLengthSize = nalLengthSize;
    }

    @Override
    public void format(Format input) {
      super.format(
          input
              .buildUpon()
              .setCodecs(config.codecs)
              .setInitializationData(config.initializationData)
              .build());
    }

    // Buffers a whole sample so it can be rewritten with Annex B start codes.
    @Override
    public int sampleData(DataReader input, int length, boolean allowEndOfInput)
        throws IOException {
      // A filled of 0 marks a new sample: the length of its first call is taken as the whole
      // sample size, and the buffer only grows.
      if (filled == 0) {
        if (length > AviAvc.LIMIT) throw new IOException("AVI AVC sample too large");
        expected = length;
        if (sample.length < length) sample = new byte[length];
      }
      int read = input.read(sample, filled, expected - filled);
      if (read == C.RESULT_END_OF_INPUT) {
        // End of input is allowed only before any byte of a sample has been read.
        if (filled == 0 && allowEndOfInput) return C.RESULT_END_OF_INPUT;
        throw new EOFException();
      }
      filled += read;
      if (filled == expected) {
        byte[] converted = AviAvc.toAnnexB(sample, expected, nalLengthSize);
        // An in-place result may be longer than the sample, so only expected bytes are sent.
        size = converted == sample ? expected : converted.length;
        super.sampleData(new ParsableByteArray(converted, size), size);
        filled = 0;
      }
      return read;
    }

    @Override
    public void sampleMetadata(
        long timeUs, int flags, int sampleSize, int offset, CryptoData cryptoData) {
      // The declared size is replaced because conversion can grow the sample, for example from 100
      // to 106 bytes.
      super.sampleMetadata(timeUs, flags, size, offset, cryptoData);
    }
  }
}
