/*
 * Passes every call straight to the wrapped extractor except the two that carry a seek time: the
 * seek map given out in init, and seek itself. Both are moved back by the same preroll, so the
 * input position and the extractor's target time agree.
 */
package info.syvolix.player;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.ForwardingSeekMap;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.SniffFailure;
import androidx.media3.extractor.TrackOutput;

import java.io.IOException;
import java.util.List;

/**
 * Wraps an extractor for FEL playback so that every seek starts reading PREROLL_US before the
 * requested time. FelVideoRenderer feeds both layer decoders from the first sample it reads and
 * drops frames before the reset position, so the earlier start gives both decoders an IRAP and the
 * reference pictures of the first kept frame, and leading pictures of that IRAP that a decoder
 * skips fall in the dropped range where an unpaired frame cannot stall composition.
 */
final class FelPrerollExtractor implements Extractor {
    /**
     * Covers a Blu-ray GOP (about 1 s) plus a transport stream's PCR-to-PTS delay, since the
     * binary search seek lands on the PCR nearest the target.
     */
    static final long PREROLL_US = 2_000_000;
    private final Extractor extractor;

    FelPrerollExtractor(Extractor extractor) {
        this.extractor = extractor;
    }

    /** The preroll start for a time, never before 0; 0 stays 0, so a restart is unchanged. */
    private static long earlier(long timeUs) {
        // Example: 5_000_000 gives 3_000_000, and 1_500_000 gives 0.
        return Math.max(0, timeUs - PREROLL_US);
    }

    @Override public boolean sniff(ExtractorInput input) throws IOException { return extractor.sniff(input); }
    @Override public List<SniffFailure> getSniffFailureDetails() { return extractor.getSniffFailureDetails(); }
    /**
     * Returns the wrapped extractor's own underlying implementation, so this wrapper never reports
     * itself.
     */
    @Override public Extractor getUnderlyingImplementation() { return extractor.getUnderlyingImplementation(); }

    @Override
    public void init(ExtractorOutput output) {
        // Only seekMap is replaced; tracks and the end of tracks are forwarded unchanged.
        extractor.init(new ExtractorOutput() {
            @Override public TrackOutput track(int id, int type) { return output.track(id, type); }
            @Override public void endTracks() { output.endTracks(); }

            // The player opens the input at the position this map gives for the seek time, then
            // calls seek with that time, so both are moved back by the same amount.
            @Override public void seekMap(SeekMap map) {
                output.seekMap(new ForwardingSeekMap(map) {
                    // Duration and the other queries pass through ForwardingSeekMap. Only the
                    // looked-up time is shifted, so the points returned are those for the earlier
                    // time.
                    @Override public SeekPoints getSeekPoints(long timeUs) { return super.getSeekPoints(earlier(timeUs)); }
                });
            }
        });
    }

    @Override
    public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
        return extractor.read(input, seekPosition);
    }

    @Override
    public void seek(long position, long timeUs) {
        // The position already comes from the shifted map, and the time is shifted the same way so
        // the two match.
        extractor.seek(position, earlier(timeUs));
    }

    @Override
    public void release() {
        extractor.release();
    }
}
