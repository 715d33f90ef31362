/*
 * Wraps an MP4 extractor and, before any sample is parsed, scans the top-level boxes for moov. The
 * moov payload yields per-track DolbyVisionRecord entries and child-header repair offsets. read()
 * drives this scan over several calls by requesting seeks, then rewinds to offset 0. After that it
 * passes every read to the wrapped extractor through Mp4ChildSizeRepair.wrap, together with the
 * collected repairs. init() intercepts video track formats so that restore() can rewrite them from
 * a matching record. The wrapped extractor is only called after the scan finishes, so records are
 * complete before any format arrives.
 */
package info.syvolix.player;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Metadata;
import androidx.media3.common.util.Log;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.ForwardingTrackOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;

import java.io.EOFException;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

final class DolbyMp4Extractor implements Extractor {
        private final Extractor mp4;
/**
 * Absolute file offsets from Mp4ChildSizeRepair.find, shifted by the moov payload start, with the
 * values find returned; handed to wrap() on every delegated read.
 */
private final Map<Long, Integer> headerRepairs = new LinkedHashMap<>();
        /**
         * Keyed by Format.id; stays empty when no moov is parsed, so format() then passes every
         * format through unchanged.
         */
        private Map<String, DolbyVisionRecord> records = Collections.emptyMap();
/**
 * File offset of the next top-level box header; kept across calls so a scan interrupted by a seek
 * resumes at the same box.
 */
private long scanPosition;
/**
 * Count of box headers examined, capped at 128; a nonzero value also shows a scan is already under
 * way when the input position is not 0.
 */
private int boxes;
private boolean inspected;
/**
 * Set once the scan ends, forcing a seek back to offset 0 before the first delegated read.
 */
private boolean rewinding;

DolbyMp4Extractor(Extractor mp4) {
    this.mp4 = mp4;
}

        @Override
        public boolean sniff(ExtractorInput input) throws IOException {
                return mp4.sniff(input);
        }

        @Override
        public Extractor getUnderlyingImplementation() {
                return mp4;
        }

        @Override
        public void seek(long position, long timeUs) {
                mp4.seek(position, timeUs);
        }

        @Override
        public void release() {
                mp4.release();
        }

        @Override
        public int read(ExtractorInput input, PositionHolder position) throws IOException {
                if (!inspected) {
        // The scan is skipped when the length is unknown, or when the first call arrives at a
        // nonzero offset before any box was read; rewinding then stays false and reading continues
        // from there.
        if (input.getLength() == -1 || input.getPosition() != 0 && boxes == 0) inspected = true;
        else {
        try {
                // After a seek requested below, the next call must arrive at scanPosition before
                // peeking resumes.
                if (input.getPosition() != scanPosition) { position.position = scanPosition; return Extractor.RESULT_SEEK; }
                byte[] header = new byte[16];
                while (!inspected) {
                        // Stops after 128 headers, or at a clean end of input, where peekFully
                        // with allowEndOfInput returns false.
                        if (++boxes > 128 || !input.peekFully(header, 0, 8, true)) {
                                inspected = true; break;
                        }
                        // In MP4 a 32-bit size of 1 means a 64-bit size follows, giving a 16-byte
                        // header.
                        if (DolbyMp4Config.u32(header, 0) == 1) input.peekFully(header, 8, 8);
                        int headerSize = DolbyMp4Config.header(header, 0);
                        long boxSize = DolbyMp4Config.size(header, 0);
                        // A size of 0 means the box runs to the end of the file.
                        if (boxSize == 0) boxSize = input.getLength() - scanPosition;
                        // A size smaller than its own header, or one running past the file end,
                        // ends the scan without records.
                        if (boxSize < headerSize || boxSize > input.getLength() - scanPosition) { inspected = true; break; }
                        if (DolbyMp4Config.tag(header, 4, "moov")) {
                                // A moov payload larger than MAX_MOOV is not read, but the scan
                                // still ends here.
                                if (boxSize - headerSize <= DolbyMp4Config.MAX_MOOV) {
                                        byte[] moov = new byte[(int) boxSize - headerSize];
                                        input.peekFully(moov, 0, moov.length);
                                        records = DolbyMp4Config.parse(moov);
// Offsets from find are relative to the moov payload; for example, moov at 1000 with an 8-byte
// header and key 40 gives file offset 1048.
for (Map.Entry<Integer, Integer> repair : Mp4ChildSizeRepair.find(moov).entrySet()) headerRepairs.put(scanPosition + headerSize + repair.getKey(), repair.getValue());
if (!headerRepairs.isEmpty()) Log.i("TZPlayer", "MP4: bounded zero-sized CUVA child headers=" + headerRepairs.size() + "; media payload unchanged");
}
inspected = true;
                                break;
                        }
                        scanPosition += boxSize;
                        if (scanPosition >= input.getLength()) { inspected = true; break; }
                        // When the next box starts more than 65536 bytes past the read position,
                        // for example after a large mdat, a seek is cheaper than peeking through
                        // it; the next call resumes at the position check.
                        if (scanPosition - input.getPosition() > (64 << 10)) {
                                position.position = scanPosition; return Extractor.RESULT_SEEK;
                        }
                        // The header bytes were already peeked, so skipping the body leaves the
                        // peek position exactly at scanPosition.
                        input.advancePeekPosition((int) boxSize - headerSize);
                }
        } catch (EOFException ignored) { inspected = true; } finally { input.resetPeekPosition(); }
        // Reached only when the loop ended without returning a seek.
        rewinding = true;
        }
                }
                if (rewinding) {
        // The wrapped extractor must read the file from offset 0.
        if (input.getPosition() != 0) { position.position = 0; return Extractor.RESULT_SEEK; }
        rewinding = false;
                }
                return mp4.read(Mp4ChildSizeRepair.wrap(input, headerRepairs), position);
        }

        /**
         * Leaves the format unchanged unless the record is profile 20 and the MIME type is HEVC,
         * MV-HEVC or Dolby Vision; otherwise appends the record to the metadata (creating metadata
         * if absent) and switches to the Dolby Vision MIME type with the record's codec string.
         */
        static Format restore(Format input, DolbyVisionRecord record) {
                if (record == null || record.profile != 20 || !("video/hevc".equals(input.sampleMimeType) || "video/mv-hevc".equals(input.sampleMimeType) || "video/dolby-vision".equals(input.sampleMimeType))) return input;
                Metadata metadata = input.metadata == null ? new Metadata(record) : input.metadata.copyWithAppendedEntries(record);
                return input.buildUpon().setSampleMimeType("video/dolby-vision").setCodecs(record.codecs()).setMetadata(metadata).build();
        }

        @Override
        public void init(ExtractorOutput output) {
                // Only video tracks are wrapped; other tracks, endTracks and seekMap pass straight
                // to the real output.
                mp4.init(new ExtractorOutput() {
                        @Override
                        public TrackOutput track(int id, int type) {
                                TrackOutput base = output.track(id, type);
                                if (type != C.TRACK_TYPE_VIDEO) return base;
                                return new ForwardingTrackOutput(base) {
                                        @Override
                                        public void format(Format input) {
                                                // The lookup uses the id the wrapped extractor set
                                                // on the Format, so records must be keyed by that
                                                // same string.
                                                DolbyVisionRecord record = records.get(input.id);
                                                Format output = restore(input, record);
                                                if (record != null) Log.i("TZDolby", "MP4 track=" + input.id + " " + record.codecs()
                                                        + " config=" + record.major + "." + record.minor
                                                        + " CCID=" + record.compatibility
                                                        + " BL=" + record.bl
                                                        + " EL=" + record.el
                                                        + " RPU=" + record.rpu
                                                        + " originalMime=" + input.sampleMimeType
                                                        + " originalCodecs=" + input.codecs
                                                        + " restoredMime=" + output.sampleMimeType
                                                        + " restoredCodecs=" + output.codecs
                                                        + " csdCount=" + input.initializationData.size());
                                                super.format(output);
                                        }
                                };
                        }
                        @Override
                        public void endTracks() { output.endTracks(); }
                        @Override
                        public void seekMap(SeekMap seekMap) { output.seekMap(seekMap); }
                });
        }
}
