/*
 * Runs the reader behind a real PesReader into an in-memory output that records every written
 * byte. The output cuts each sample back out using the size and offset given with its metadata, so
 * the checks see exactly the bytes the reader assigns to each sample. The helpers turn hex text
 * into bytes and wrap a payload in a PES header.
 */
package androidx.media3.extractor.ts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.C;
import androidx.media3.common.DataReader;
import androidx.media3.common.Format;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.TimestampAdjuster;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Feeds three Dolby Vision access units (BL slice, RPU 62, EL 63) through PesReader in small
// chunks and checks the samples, the adjusted format and the end-of-input flush.
@RunWith(RobolectricTestRunner.class)
public class DolbyH265ReaderTest {
    // VPS, SPS and PPS of a 64x64 gray stream encoded by libx265.
    private static final String PARAMETER_SETS = "0000000140010c01ffff0408000003009fa800000300001eba0240"
            + "000000014201010408000003009fa800000300001ea020810596ea4932bc05a02000000300200000030021"
            + "000000014401c172b02240";
    /**
     * Appended after every picture, so their place in each sample shows that they stay with that
     * picture.
     */
    private static final String RPU = "000000017c0119000811";
    private static final String EL = "000000017e0102018044";

    private static final class Capture implements TrackOutput, ExtractorOutput {
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        final List<byte[]> samples = new ArrayList<>();
        final List<Long> times = new ArrayList<>();
        final List<Integer> flags = new ArrayList<>();
        Format format;

        /**
         * Every track id returns this one capture.
         */
        @Override public TrackOutput track(int id, int type) { return this; }
        @Override public void endTracks() {}
        @Override public void seekMap(SeekMap seekMap) {}
        @Override public void format(Format format) { this.format = format; }

        @Override
        public int sampleData(DataReader input, int length, boolean allowEndOfInput, int part) {
            // The reader writes only through the ParsableByteArray form, so reaching this throws.
            throw new UnsupportedOperationException();
        }

        @Override
        public void sampleData(ParsableByteArray bytes, int length, int part) {
            data.write(bytes.getData(), bytes.getPosition(), length);
            // Advancing the source mirrors a real output. The reader's scan does not depend on it,
            // because consume saves its own offset and limit before writing.
            bytes.skipBytes(length);
        }

        @Override
        public void sampleMetadata(long timeUs, int sampleFlags, int size, int offset,
                                   TrackOutput.CryptoData cryptoData) {
            byte[] all = data.toByteArray();
            byte[] sample = new byte[size];
            // offset counts the bytes written after the sample, so the sample starts at length -
            // offset - size. Example: with 50 bytes written, size 10 and offset 5 copy bytes 35 to
            // 44.
            System.arraycopy(all, all.length - offset - size, sample, 0, size);
            samples.add(sample);
            times.add(timeUs);
            flags.add(sampleFlags);
        }
    }

    private static byte[] hex(String value) {
        // The leading "10" keeps leading zero bytes and the sign positive, and the last length/2
        // bytes are the value. Example: "0001" becomes 10 00 01 and then 00 01.
        byte[] bytes = new BigInteger("10" + value, 16).toByteArray();
        byte[] result = new byte[value.length() / 2];
        System.arraycopy(bytes, bytes.length - result.length, result, 0, result.length);
        return result;
    }

    // PES header with an unbounded length and a 90 kHz PTS, then the payload.
    private static byte[] pes(long pts, String payload) {
        // The 33-bit PTS is split into groups of 3, 15 and 15 bits, each followed by a marker bit
        // of 1. Example: 90_000 gives 21 00 05 bf 21.
        String header = String.format("000001e00000808005%02x%02x%02x%02x%02x",
                0x21 | ((pts >> 29) & 0x0E), (pts >> 22) & 0xFF, ((pts >> 14) & 0xFE) | 1,
                (pts >> 7) & 0xFF, ((pts << 1) & 0xFE) | 1);
        return hex(header + payload);
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        // Masked to 0 to 255 so each byte prints as two digits.
        for (byte b : bytes) builder.append(String.format("%02x", b & 0xFF));
        return builder.toString();
    }

    @Test
    public void keepsDolbyNalUnitsAdjustsFormatAndFlushesOnce() throws Exception {
        Capture capture = new Capture();
        // The function sets codecs and label so the format checks show that it was applied.
        DolbyH265Reader reader = new DolbyH265Reader(new SeiReader(Collections.emptyList()),
                format -> format.buildUpon().setCodecs("dvhe.08.06").setLabel("dolby").build());
        PesReader pesReader = new PesReader(reader);
        // With no offset, PTS 90_000 on the 90 kHz clock becomes 1_000_000 us.
        pesReader.init(new TimestampAdjuster(TimestampAdjuster.MODE_NO_OFFSET), capture,
                new TsPayloadReader.TrackIdGenerator(0, 1));
        byte[][] units = {
                // IDR_N_LP picture with parameter sets.
                pes(90_000, PARAMETER_SETS + "000000012801af78ebae" + RPU + EL),
                // AUD, then a TRAIL_R picture in two slices (second has the first-slice flag clear).
                pes(93_000, "00000001460150" + "000001" + "0201a01234" + "0000000102012056" + RPU + EL),
                // TRAIL_R picture without AUD: its first-slice flag starts the access unit.
                pes(96_000, "000000010201a0abcd" + RPU + EL),
        };
        for (byte[] unit : units) {
            // Chunks of 7 bytes split start codes and NAL headers across calls.
            for (int start = 0; start < unit.length; start += 7) {
                int end = Math.min(unit.length, start + 7);
                ParsableByteArray chunk = new ParsableByteArray(
                        Arrays.copyOfRange(unit, start, end));
                pesReader.consume(chunk,
                        start == 0 ? TsPayloadReader.FLAG_PAYLOAD_UNIT_START_INDICATOR : 0);
            }
        }
        // The third picture is still pending, since nothing after it starts a new access unit.
        assertEquals(2, capture.samples.size());
        // TsExtractor's empty end-of-input packet and the caller's finish both flush.
        pesReader.consume(new ParsableByteArray(), TsPayloadReader.FLAG_PAYLOAD_UNIT_START_INDICATOR);
        // The first flush already emitted the pending unit, so these calls must add nothing.
        reader.finish();
        reader.finish();

        assertEquals(3, capture.samples.size());
        // 93_000 and 96_000 ticks give 1_033_333 and 1_066_666 us after truncation.
        assertEquals(Arrays.asList(1_000_000L, 1_033_333L, 1_066_666L), capture.times);
        // Only the first picture has a type in the key frame range.
        assertEquals(Arrays.asList(C.BUFFER_FLAG_KEY_FRAME, 0, 0), capture.flags);
        String[] pictures = {"2801af78ebae", "0201a01234", "0201a0abcd"};
        for (int i = 0; i < 3; i++) {
            // Each sample is Annex B and ends with its own RPU and EL after the base slice.
            String text = toHex(capture.samples.get(i));
            assertTrue(text, text.startsWith("000001"));
            assertTrue(text, text.indexOf(pictures[i]) > 0
                    && text.indexOf(pictures[i]) < text.indexOf(RPU + EL));
            // A trailing zero is the first byte of the next unit's four-byte start code, which
            // ends the previous sample. The last sample ends at the final byte and has none.
            assertTrue(text, text.endsWith(RPU + EL) || text.endsWith(RPU + EL + "00"));
        }
        // Both slices of the second picture are in one sample.
        assertTrue(toHex(capture.samples.get(1)).contains("0000010201a01234"));
        assertTrue(toHex(capture.samples.get(1)).contains("00000102012056"));

        assertEquals("dvhe.08.06", capture.format.codecs);
        assertEquals("dolby", capture.format.label);
        assertEquals(64, capture.format.width);
        assertEquals(1, capture.format.initializationData.size());
        // Each parameter set keeps its 3-byte start code and the zero byte that follows it.
        assertArrayEquals(hex(PARAMETER_SETS.substring(2) + "00"),
                capture.format.initializationData.get(0));
    }
}
