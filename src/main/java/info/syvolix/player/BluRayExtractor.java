/*
 * Lets a transport-stream extractor read Blu-ray files whose packets are 192 bytes, by dropping
 * the 4-byte prefix of each packet so the inner extractor sees a plain run of 188-byte packets.
 * Byte positions are converted in both directions by logical and physical: file offsets become
 * stripped-stream offsets for reads and seeks, and seek-map points come back as file offsets. The
 * nested Factory inserts this extractor and a tuned plain Transport into the default list and
 * wraps several other formats. Transport sets up the inner TsExtractor with custom stream readers
 * and delays the end of track discovery until its TrueHD readers are ready.
 */
package info.syvolix.player;

import android.net.Uri;
import android.util.SparseArray;

import androidx.media3.common.C;
import androidx.media3.common.util.TimestampAdjuster;
import androidx.media3.extractor.DefaultExtractorInput;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.SeekPoint;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.avi.AviExtractor;
import androidx.media3.extractor.mkv.MatroskaExtractor;
import androidx.media3.extractor.mp4.Mp4Extractor;
import androidx.media3.extractor.text.DefaultSubtitleParserFactory;
import androidx.media3.extractor.text.SubtitleParser;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.extractor.ts.DolbyH265Reader;
import androidx.media3.extractor.ts.PesReader;
import androidx.media3.extractor.ts.TsExtractor;
import androidx.media3.extractor.ts.TsPayloadReader;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Normalizes 192-byte BDAV packets to logical 188-byte packets and feeds them to a transport
 * stream extractor.
 */
final class BluRayExtractor implements Extractor {

  /**
   * Inner extractor fed the stripped stream, so every position it receives or reports is logical.
   */
  private final Transport ts;
  /**
   * Holds up to 128 physical packets. readPackets compacts their payload bytes to the front in
   * place, and pos and limit then index the logical bytes not yet handed out.
   */
  private final byte[] raw = new byte[192 * 128];
  private int pos, limit;
  private ExtractorInput source;
  private DefaultExtractorInput logicalInput;

  BluRayExtractor(SubtitleParser.Factory subtitles, boolean text) {
    ts = new Transport(subtitles, text, 16 * 188 * 1024, true);
  }

  @Override
  public boolean sniff(ExtractorInput input) throws IOException {
    // The 773 bytes reach five packet starts, and the byte after each 4-byte prefix is checked at
    // offsets 4, 196, 388, 580 and 772.
    byte[] header = new byte[5 + 4 * 192];
    try {
      // Too little data counts as no match. The finally block rewinds the peek so the next
      // extractor sniffs from the same point.
      if (!input.peekFully(header, 0, header.length, true)) {
        return false;
      }
      for (int offset = 4; offset < header.length; offset += 192) {
        if (header[offset] != 0x47) {
          return false;
        }
      }
      return true;
    } catch (EOFException e) {
      return false;
    } finally {
      input.resetPeekPosition();
    }
  }

  /**
   * Whole packets count 188 bytes each, and an offset inside a prefix maps to the start of that
   * packet's payload. Example: 200 gives 188 + (8 - 4) = 192, and 194 gives 188.
   */
  static long logical(long physical) {
    long complete = physical / 192 * 188;
    long partial = physical % 192;
    return complete + Math.max(0, partial - 4);
  }

  /**
   * Inverse of logical: 190 gives 192 + 4 + 2 = 198, and logical(198) returns 190. A multiple of
   * 188 lands on the packet start, prefix included, so 188 gives 192.
   */
  static long physical(long logical) {
    long complete = logical / 188 * 192;
    long partial = logical % 188;
    return complete + (partial == 0 ? 0 : 4 + partial);
  }

  /**
   * Keeps the time and converts only the byte position, so the player's seek lands at a file
   * offset.
   */
  private static SeekPoint physical(SeekPoint point) {
    return new SeekPoint(point.timeUs, physical(point.position));
  }

  @Override
  public void init(ExtractorOutput output) {
    // Tracks and endTracks pass straight through. Only the seek map is wrapped, because the inner
    // extractor works out its seek points in logical bytes.
    ts.init(
        new ExtractorOutput() {
          @Override
          public TrackOutput track(int id, int type) {
            return output.track(id, type);
          }

          @Override
          public void endTracks() {
            output.endTracks();
          }

          @Override
          public void seekMap(SeekMap map) {
            output.seekMap(
                new SeekMap() {
                  @Override
                  public boolean isSeekable() {
                    return map.isSeekable();
                  }

                  @Override
                  public long getDurationUs() {
                    return map.getDurationUs();
                  }

                  @Override
                  public SeekPoints getSeekPoints(long timeUs) {
                    SeekPoints points = map.getSeekPoints(timeUs);
                    return new SeekPoints(physical(points.first), physical(points.second));
                  }
                });
          }
        });
  }

  /**
   * Acts as the data source of logicalInput. It returns up to length payload bytes, refills from
   * source only once every buffered byte is used, and returns -1 when source reports end of input.
   */
  private int readPackets(byte[] buffer, int offset, int length) throws IOException {
    if (length == 0) {
      return 0;
    }
    // Loops because one read may hold only prefix bytes, which leaves nothing to hand out yet.
    while (pos == limit) {
      long start = source.getPosition();
      int read = source.read(raw, 0, raw.length);
      if (read < 0) {
        return -1;
      }
      pos = limit = 0;
      // Drop the 4-byte header in front of each 188-byte packet.
      for (int i = 0; i < read; ) {
        // The phase within a packet comes from the absolute file position, so reads that start or
        // end mid-packet still drop the right bytes. Example: start 190 with 10 bytes read copies
        // 2 payload bytes, skips 4 prefix bytes, then copies 4.
        int inside = (int) ((start + i) % 192);
        if (inside < 4) {
          i += Math.min(4 - inside, read - i);
        } else {
          int copy = Math.min(192 - inside, read - i);
          // Copying within raw works because limit never passes i, so the stripped bytes always
          // fit in front of the raw bytes not yet read.
          System.arraycopy(raw, i, raw, limit, copy);
          limit += copy;
          i += copy;
        }
      }
    }
    int copy = Math.min(length, limit - pos);
    System.arraycopy(raw, pos, buffer, offset, copy);
    pos += copy;
    return copy;
  }

  @Override
  public int read(ExtractorInput input, PositionHolder holder) throws IOException {
    // A new input object appears on the first call, or after seek or RESULT_SEEK cleared source.
    // It discards buffered bytes and builds a fresh logical view from the logical form of the
    // current position and length.
    if (source != input) {
      source = input;
      pos = limit = 0;
      long length = input.getLength();
      logicalInput =
          new DefaultExtractorInput(
              this::readPackets,
              logical(input.getPosition()),
              length == C.LENGTH_UNSET ? C.LENGTH_UNSET : logical(length));
    }
    int result = ts.read(logicalInput, holder);
    if (result == RESULT_SEEK) {
      // The inner extractor names a logical position but the caller seeks the file, so the
      // position is converted. Clearing source makes the next read rebuild the logical input at
      // that point.
      holder.position = physical(holder.position);
      source = null;
    }
    return result;
  }

  @Override
  public void seek(long position, long timeUs) {
    // Makes the next read rebuild logicalInput at the new file position.
    source = null;
    ts.seek(logical(position), timeUs);
  }

  @Override
  public void release() {
    source = null;
    logicalInput = null;
    ts.release();
  }

  /**
   * Subtitle and text settings are read when extractors are created, so the setters must run
   * before createExtractors to reach them.
   */
  static final class Factory implements ExtractorsFactory {
    private final DefaultExtractorsFactory defaults = new DefaultExtractorsFactory();
    private final boolean felPreroll;
    private SubtitleParser.Factory subtitles = new DefaultSubtitleParserFactory();
    private boolean transcodeText = true;

    Factory() {
      this(false);
    }

    Factory(boolean felPreroll) {
      this.felPreroll = felPreroll;
    }

    /**
     * Also forwarded to the default factory, so the built-in and the added extractors use the same
     * parser.
     */
    @Override
    public ExtractorsFactory setSubtitleParserFactory(SubtitleParser.Factory factory) {
      subtitles = factory;
      defaults.setSubtitleParserFactory(factory);
      return this;
    }

    @Override
    public ExtractorsFactory experimentalSetTextTrackTranscodingEnabled(boolean enabled) {
      transcodeText = enabled;
      defaults.experimentalSetTextTrackTranscodingEnabled(enabled);
      return this;
    }

    @Override
    public Extractor[] createExtractors() {
      return finish(add(defaults.createExtractors()));
    }

    @Override
    public Extractor[] createExtractors(Uri uri, Map<String, List<String>> headers) {
      return finish(add(defaults.createExtractors(uri, headers)));
    }

    /**
     * When felPreroll is set, every entry is wrapped, added extractors included.
     */
    private Extractor[] finish(Extractor[] extractors) {
      if (felPreroll) {
        for (int i = 0; i < extractors.length; i++) {
          extractors[i] = new FelPrerollExtractor(extractors[i]);
        }
      }
      return extractors;
    }

    private Extractor[] add(Extractor[] created) {
      for (int i = 0; i < created.length; i++) {
        if (created[i] instanceof AviExtractor) {
          created[i] = new AviAvcExtractor(created[i]);
        } else if (created[i] instanceof MatroskaExtractor) {
          // Replaced by a fresh extractor rather than wrapped, so it gets the subtitle settings
          // directly.
          created[i] = new MatroskaCadenceExtractor(subtitles, transcodeText);
        } else if (created[i] instanceof Mp4Extractor) {
          created[i] = new DolbyMp4Extractor(created[i]);
        }
      }
      // Only the first TsExtractor is handled. The array grows by one and the entries from i shift
      // right. BluRayExtractor takes slot i, and the shifted TsExtractor at i + 1 is overwritten
      // by a plain Transport, so the 192-byte check comes first in the array.
      for (int i = 0; i < created.length; i++) {
        if (created[i] instanceof TsExtractor) {
          Extractor[] extractors = Arrays.copyOf(created, created.length + 1);
          System.arraycopy(created, i, extractors, i + 1, created.length - i);
          extractors[i] = new BluRayExtractor(subtitles, transcodeText);
          // The plain stream searches 600 packets for timestamps, against 16 * 1024 packets in
          // Blu-ray mode.
          extractors[i + 1] = new Transport(subtitles, transcodeText, 188 * 600, false);
          return extractors;
        }
      }
      return created;
    }
  }

  /**
   * Wraps TsExtractor with custom stream readers and holds back endTracks until the TrueHD readers
   * have seen enough data to fix their tracks.
   */
  private static final class Transport implements Extractor {
    private final TsExtractor ts;
    private final List<BluRayTrueHdReader> audioReaders = new ArrayList<>();
    private final List<DolbyH265Reader> videoReaders = new ArrayList<>();
    private ExtractorOutput output;
    private boolean pmtComplete;
    private boolean tracksFinished;
    private int discoveryReads;

    Transport(SubtitleParser.Factory subtitles, boolean text, int timestampSearchBytes, boolean bluRay) {
      DefaultTsPayloadReaderFactory defaults = new DefaultTsPayloadReaderFactory(DefaultTsPayloadReaderFactory.FLAG_ENABLE_HDMV_DTS_AUDIO_STREAMS);
      TsPayloadReader.Factory payloads =
          new TsPayloadReader.Factory() {
            @Override
            public SparseArray<TsPayloadReader> createInitialPayloadReaders() {
              return defaults.createInitialPayloadReaders();
            }

            @Override
            public TsPayloadReader createPayloadReader(int type, TsPayloadReader.EsInfo info) {
              // Type 0x80 is read as LPCM only in Blu-ray mode. In plain mode it falls through to
              // the default and Dolby handling below.
              if (bluRay && type == 0x80) {
                return new PesReader(new BluRayPcmReader(info.language, info.getRoleFlags()));
              }
              if (type == 0x90) {
                return new PesReader(new BluRayPgsReader(info.language));
              }
              if (type == 0x83) {
                BluRayTrueHdReader reader =
                    new BluRayTrueHdReader(info.language, info.getRoleFlags());
                // Kept so that read can flush these readers at end of input and ask whether
                // discovery is complete.
                audioReaders.add(reader);
                return new PesReader(reader);
              }
              if (type == 0x85 || type == 0x86) {
                // Types 0x85 and 0x86 reuse the default DTS reader.
                return defaults.createPayloadReader(TsExtractor.TS_STREAM_TYPE_DTS, info);
              }
              // Gets videoReaders::add, so any reader passed there is finished at end of input.
              return DolbyTsDescriptor.wrap(
                  type, info, defaults.createPayloadReader(type, info), videoReaders::add);
            }
          };
      ts =
          new TsExtractor(
              TsExtractor.MODE_SINGLE_PMT,
              text ? 0 : TsExtractor.FLAG_EMIT_RAW_SUBTITLE_DATA,
              subtitles,
              new TimestampAdjuster(0),
              payloads,
              timestampSearchBytes);
    }

    @Override
    public boolean sniff(ExtractorInput input) throws IOException {
      return ts.sniff(input);
    }

    @Override
    public void init(ExtractorOutput out) {
      output = out;
      ts.init(
          new ExtractorOutput() {
            @Override
            public TrackOutput track(int id, int type) {
              return out.track(id, type);
            }

            @Override
            public void seekMap(SeekMap map) {
              out.seekMap(map);
            }

            // Only records that the PMT is parsed; the real endTracks call is deferred to read.
            @Override
            public void endTracks() {
              pmtComplete = true;
            }
          });
    }

    @Override
    public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
      int result = ts.read(input, seekPosition);
      // At end of input, pending TrueHD packets are finished and the H.265 readers are flushed so
      // their last data is written.
      if (result == RESULT_END_OF_INPUT) {
        for (BluRayTrueHdReader reader : audioReaders) {
          reader.packetFinished(true);
        }
        for (DolbyH265Reader reader : videoReaders) {
          reader.finish();
        }
      }
      // Example: with no TrueHD streams, ready stays true and tracks end on the first read after
      // the PMT. Otherwise discoveryReads grows only while the readers are not ready and input
      // remains, because the || short-circuits.
      if (pmtComplete && !tracksFinished) {
        boolean ready = true;
        for (BluRayTrueHdReader reader : audioReaders) {
          ready &= reader.discoveryComplete();
        }
        // Tracks end once every TrueHD reader is done, at end of input, or after a read budget.
        if (ready || result == RESULT_END_OF_INPUT || ++discoveryReads >= 65536) {
          // Each TrueHD reader fixes its track before endTracks signals that no more tracks will
          // come.
          for (BluRayTrueHdReader reader : audioReaders) {
            reader.sealTracks();
          }
          tracksFinished = true;
          output.endTracks();
        }
      }
      return result;
    }

    @Override
    public void seek(long position, long timeUs) {
      ts.seek(position, timeUs);
    }

    @Override
    public void release() {
      ts.release();
    }
  }
}
