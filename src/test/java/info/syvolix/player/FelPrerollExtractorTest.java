/*
 * Checks that FelPrerollExtractor passes sniff, read and the underlying implementation through to
 * the wrapped extractor, and that it moves every seek earlier by PREROLL_US. A fake extractor
 * whose seek map sets byte position equal to time in microseconds makes the shifted values easy to
 * read from both the map and the forwarded seek. A seek close to the start has to clamp to zero.
 */
package info.syvolix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.SeekPoint;
import androidx.media3.extractor.TrackOutput;

import org.junit.Test;

public class FelPrerollExtractorTest {
    /** Maps time to byte position 1:1 and records what reaches it. */
    private static final class Fake implements Extractor {
        /**
         * Call counters and the last forwarded seek, with -1 meaning no seek has happened yet.
         */
        int sniffs, reads;
        long seekPosition = -1, seekTimeUs = -1;
        @Override public boolean sniff(ExtractorInput input) { sniffs++; return true; }
        @Override public int read(ExtractorInput input, PositionHolder holder) { reads++; return RESULT_END_OF_INPUT; }
        @Override public void seek(long position, long timeUs) { seekPosition = position; seekTimeUs = timeUs; }
        @Override public void release() { }
        @Override public void init(ExtractorOutput output) {
            output.seekMap(new SeekMap() {
                @Override public boolean isSeekable() { return true; }
                @Override public long getDurationUs() { return 60_000_000; }
                // Returns position equal to time, so a position read from the wrapped map reveals
                // the time shift directly.
                @Override public SeekPoints getSeekPoints(long timeUs) { return new SeekPoints(new SeekPoint(timeUs, timeUs)); }
            });
        }
    }

    private final Fake fake = new Fake();
    private final FelPrerollExtractor fel = new FelPrerollExtractor(fake);
    private SeekMap map;

    @Test
    public void delegates() throws Exception {
        // The fake ignores its input, so null is accepted here.
        assertTrue(fel.sniff(null));
        assertEquals(Extractor.RESULT_END_OF_INPUT, fel.read(null, new PositionHolder()));
        assertEquals(1, fake.sniffs);
        assertEquals(1, fake.reads);
        assertSame(fake, fel.getUnderlyingImplementation());
    }

    @Test
    public void seeksEarlierThanAsked() {
        fel.init(new ExtractorOutput() {
            @Override public TrackOutput track(int id, int type) { return null; }
            @Override public void endTracks() { }
            @Override public void seekMap(SeekMap seekMap) { map = seekMap; }
        });
        // What ProgressiveMediaPeriod does for a seek to 10 s: position from the map, then seek.
        long position = map.getSeekPoints(10_000_000).first.position;
        fel.seek(position, 10_000_000);
        // With the 1:1 map, a seek to 10 s yields 10 000 000 − PREROLL_US as the byte position.
        assertEquals(10_000_000 - FelPrerollExtractor.PREROLL_US, position);
        assertEquals(position, fake.seekPosition);
        assertEquals(10_000_000 - FelPrerollExtractor.PREROLL_US, fake.seekTimeUs);
        // Near the start it clamps to the beginning instead of a negative time.
        fel.seek(map.getSeekPoints(500_000).first.position, 500_000);
        // Both values must be zero, which with the 1:1 map also requires PREROLL_US to be at least
        // 500 000.
        assertEquals(0, fake.seekPosition);
        assertEquals(0, fake.seekTimeUs);
    }
}
