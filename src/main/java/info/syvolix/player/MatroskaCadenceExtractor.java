/*
 * Wraps MatroskaExtractor and forwards every Extractor call to it, but hooks the end of each track
 * entry to record the declared frame rate and Dolby Vision data per track number. init wraps the
 * ExtractorOutput so that when the parent asks for a video track's output, the recorded values for
 * that id are merged into the formats it emits. The four maps are the state shared between the
 * parsing hook and the output wrapper; they are filled during header parsing and read when track
 * outputs are created.
 */
package info.syvolix.player;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Metadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.ParserException;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.ForwardingTrackOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.mkv.MatroskaExtractor;
import androidx.media3.extractor.text.SubtitleParser;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Adds MKV's declared frame rate and Dolby Vision properties to video track formats. */
final class MatroskaCadenceExtractor implements Extractor {
    private final MatroskaExtractor matroska;
    /**
     * Declared frame rate per video track number, present only when positive.
     */
    private final Map<Integer, Float> rates = new HashMap<>();
    private final Map<Integer, DolbyTsDescriptor> dolby = new HashMap<>();
    /**
     * Set only for AV1 video tracks whose record passes native10.
     */
    private final Map<Integer, DolbyVisionRecord> av1Dolby = new HashMap<>();
    /**
     * Copy of the AV1 codec-private data, kept only for tracks in av1Dolby whose data passes the
     * configuration check.
     */
    private final Map<Integer, byte[]> av1Configuration = new HashMap<>();

    MatroskaCadenceExtractor(SubtitleParser.Factory parsers, boolean transcodeText) {
        // When text is not transcoded, the raw-subtitle flag makes the parent emit subtitle
        // samples unparsed.
        matroska = new MatroskaExtractor(parsers, transcodeText
                ? 0 : MatroskaExtractor.FLAG_EMIT_RAW_SUBTITLE_DATA) {
            @Override protected void endMasterElement(int id) throws ParserException {
                // 0xAE is the Matroska TrackEntry element; track type 1 is video.
                if (id == 0xAE) {
                    Track track = getCurrentTrack(id);
                    // Example: a default duration of 41,708,333 ns gives about 23.976 fps; zero or
                    // no duration gives -1, which is not recorded.
                    float rate = frameRate(track.defaultSampleDurationNs);
                    if (track.type == 1 && rate > 0) rates.put(track.number, rate);
                    byte[] record = track.dolbyVisionConfigBytes;
                    if (track.type == 1 && record != null) {
                        DolbyTsDescriptor descriptor = DolbyTsDescriptor.configuration(record, 0, record.length);
                        if (descriptor != null) dolby.put(track.number, descriptor);
                        if ("V_AV1".equals(track.codecId)) {
                            DolbyVisionRecord metadata = DolbyVisionRecord.parse(record);
                            if (metadata != null && metadata.native10()) {
                                av1Dolby.put(track.number, metadata);
                                if (DolbyVisionRecord.av1Configuration(track.codecPrivate)) {
                                    av1Configuration.put(track.number, track.codecPrivate.clone());
                                }
                            }
                        }
                    }
                }
                // The maps are filled before super runs, so they are already set if the parent
                // requests this track's output while closing the element.
                super.endMasterElement(id);
            }
        };
    }

    static float frameRate(int defaultSampleDurationNs) {
        // Returns -1 for zero or negative durations, which callers treat as no rate.
        return defaultSampleDurationNs > 0 ? 1_000_000_000f / defaultSampleDurationNs : -1;
    }

    /**
     * Without a configuration the format never gets initialization data added.
     */
    static Format restoreAv1Dolby(Format format, DolbyVisionRecord record) {
        return restoreAv1Dolby(format, record, null);
    }

    static Format restoreAv1Dolby(Format format, DolbyVisionRecord record, byte[] av1Configuration) {
        // Only AV1 formats with a native10 record are rewritten; any other input is returned
        // unchanged.
        if (record == null || !record.native10() || !MimeTypes.VIDEO_AV1.equals(format.sampleMimeType)) return format;
        Metadata metadata = format.metadata == null ? new Metadata(record)
                : format.metadata.copyWithAppendedEntries(record);
        Format.Builder builder = format.buildUpon()
                .setSampleMimeType(MimeTypes.VIDEO_DOLBY_VISION)
                .setCodecs(record.codecs())
                .setMetadata(metadata);
        // Initialization data already present is kept; the stored configuration is used only when
        // there is none and it passes the check, and it is copied first.
        if (format.initializationData.isEmpty() && DolbyVisionRecord.av1Configuration(av1Configuration)) {
            builder.setInitializationData(Collections.singletonList(av1Configuration.clone()));
        }
        return builder.build();
    }

    @Override public void init(ExtractorOutput output) {
        matroska.init(new ExtractorOutput() {
            @Override public TrackOutput track(int id, int type) {
                TrackOutput target = output.track(id, type);
                Float rate = rates.get(id);
                DolbyTsDescriptor metadata = dolby.get(id);
                DolbyVisionRecord av1Metadata = av1Dolby.get(id);
                byte[] av1Configuration = MatroskaCadenceExtractor.this.av1Configuration.get(id);
                // Non-video tracks, and video tracks with nothing recorded, get the parent's
                // output unwrapped.
                if (type != C.TRACK_TYPE_VIDEO || (rate == null && metadata == null && av1Metadata == null)) return target;
                return new ForwardingTrackOutput(target) {
                    @Override public void format(Format format) {
                        // The AV1 rewrite happens first, so the frame rate and descriptor are
                        // added on top of its result.
                        format = MatroskaCadenceExtractor.restoreAv1Dolby(format, av1Metadata, av1Configuration);
                        Format.Builder builder = format.buildUpon();
                        // The container rate fills in only when the stream gave no rate.
                        if (rate != null && format.frameRate <= 0) builder.setFrameRate(rate);
                        if (metadata != null) {
                            builder.setMetadata(format.metadata == null ? new Metadata(metadata)
                                    : format.metadata.copyWithAppendedEntries(metadata));
                        }
                        super.format(builder.build());
                    }
                };
            }
            // The remaining output callbacks pass straight through.
            @Override public void endTracks() { output.endTracks(); }
            @Override public void seekMap(SeekMap seekMap) { output.seekMap(seekMap); }
        });
    }

    @Override public boolean sniff(ExtractorInput input) throws IOException { return matroska.sniff(input); }
    @Override public Extractor getUnderlyingImplementation() { return matroska; }
    @Override public void seek(long position, long timeUs) { matroska.seek(position, timeUs); }
    @Override public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
        return matroska.read(input, seekPosition);
    }
    @Override public void release() { matroska.release(); }
}
