/*
 * Splits a Blu-ray audio PES stream into two outputs. Packets that open with a complete AC-3
 * syncframe are replayed whole into an Ac3Reader. All other packets are walked as TrueHD access
 * units and appended to one audio track. The extractor calls createTracks once, then
 * packetStarted, consume and packetFinished for each PES packet, and seek clears partial state.
 * Both tracks are created only when valid data first appears, so discoveryComplete and sealTracks
 * let the caller decide when to stop accepting new tracks.
 */
package info.syvolix.player;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.Ac3Util;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.ts.Ac3Reader;
import androidx.media3.extractor.ts.ElementaryStreamReader;
import androidx.media3.extractor.ts.TsPayloadReader;

import java.util.Arrays;

/** Hands AC-3 packets to a companion reader and groups Blu-ray TrueHD access units into samples. */
final class BluRayTrueHdReader implements ElementaryStreamReader {
    /**
     * Each TrueHD sample holds this many access units, unless a format change or end of input
     * flushes it early.
     */
    private static final int CHUNK_FRAMES = 16;
    /**
     * Per-bit channel weights: readMajorSync adds entry i for each set bit i of the channel field.
     */
    private static final int[] CHANNELS = {2, 1, 1, 2, 2, 2, 2, 1, 1, 2, 2, 1, 1};
    private final String language;
    private final int roles;
    private final Ac3Reader companion;
    private final ParsableByteArray data = new ParsableByteArray();
    private ExtractorOutput output;
    private TsPayloadReader.TrackIdGenerator ids;
    private TrackOutput track;
    private String trackId;
    private int trueHdId;
    /**
     * Holds one PES packet. It grows on demand in consume, up to 256 KiB of payload.
     */
    private byte[] pes = new byte[8192];
    private int size, rate, channelCount, samples, chunkFrames, chunkSize, flags;
    private boolean synced, overflow, companionCreated, tracksSealed;
    /**
     * firstAudioUs and latestAudioUs bound the packet timestamps seen so far, for
     * discoveryComplete. nextUs carries the predicted time of the next unit into packets that have
     * no timestamp.
     */
    private long timeUs, nextUs, chunkTimeUs, firstAudioUs = C.TIME_UNSET, latestAudioUs;

    BluRayTrueHdReader(String language, int roles) {
        this.language = language;
        this.roles = roles;
        companion = new Ac3Reader(language, roles);
    }

    @Override public void createTracks(ExtractorOutput output, TsPayloadReader.TrackIdGenerator ids) {
        // The TrueHD track takes the first new id. The generator is kept so the companion can draw
        // its own id when AC-3 first appears.
        ids.generateNewId();
        this.trackId = ids.getFormatId();
        this.trueHdId = ids.getTrackId();
        this.ids = ids;
        this.output = output;
    }

    /**
     * With both tracks the result is true, and with neither it is false. With only one, it waits
     * for 250 ms of timestamps: a first time of 1,000,000 µs and a latest time of 1,250,000 µs
     * complete it.
     */
    boolean discoveryComplete() {
        if (track != null && companionCreated) return true;
        if (track == null && !companionCreated) return false;
        return firstAudioUs != C.TIME_UNSET && latestAudioUs - firstAudioUs >= 250_000L;
    }

    void sealTracks() { tracksSealed = true; }

    @Override public void seek() {
        chunkFrames = 0;
        chunkSize = 0;
        size = 0;
        // Clearing nextUs and synced holds back TrueHD output until a fresh timestamp and a new
        // major sync arrive.
        nextUs = C.TIME_UNSET;
        synced = false;
        overflow = false;
        companion.seek();
    }

    @Override public void packetStarted(long pesTimeUs, int flags) {
        size = 0;
        overflow = false;
        timeUs = pesTimeUs;
        this.flags = flags;
    }

    @Override public void consume(ParsableByteArray chunk) {
        int available = chunk.bytesLeft();
        // A packet that would pass 256 KiB is marked overflowed and its remaining bytes are
        // skipped, so packetFinished discards it.
        if (overflow || available > 256 * 1024 - size) {
            overflow = true;
            chunk.skipBytes(available);
            return;
        }
        if (size + available > pes.length) {
            pes = Arrays.copyOf(pes, Math.max(size + available, pes.length * 2));
        }
        chunk.readBytes(pes, size, available);
        size += available;
    }

    @Override public void packetFinished(boolean isEndOfInput) {
        if (!overflow && size >= 4) {
            if (timeUs != C.TIME_UNSET) {
                if (firstAudioUs == C.TIME_UNSET) firstAudioUs = timeUs;
                latestAudioUs = timeUs;
            }
            // A packet is AC-3 only if it starts with the AC-3 sync word and its frame size fits
            // in the buffered bytes. Otherwise it falls through to TrueHD parsing.
            int ac3Size = (pes[0] & 0xff) == 0x0b && (pes[1] & 0xff) == 0x77 && size >= 6
                    ? Ac3Util.parseAc3SyncframeSize(pes) : -1;
            if (ac3Size > 0 && ac3Size <= size) {
                // Once tracks are sealed without a companion track, AC-3 packets are dropped.
                if (!companionCreated && !tracksSealed) {
                    companion.createTracks(output, ids);
                    companionCreated = true;
                }
                if (companionCreated) {
                    data.reset(pes, size);
                    companion.packetStarted(timeUs, flags);
                    companion.consume(data);
                    companion.packetFinished(isEndOfInput);
                }
                size = 0;
                if (isEndOfInput) emit();
                return;
            }
            long nextAccessUs = timeUs == C.TIME_UNSET ? nextUs : timeUs;
            for (int offset = 0; offset + 4 <= size; ) {
                // The unit length is the low 12 bits of the first two bytes, counted in 16-bit
                // words: bytes 0x01 0x40 give 0x140 words, or 640 bytes.
                int frameSize = ((pes[offset] & 0x0f) << 8 | (pes[offset + 1] & 0xff)) * 2;
                // A length under 4, or one running past the buffered data, ends the walk and drops
                // the rest of the packet.
                if (frameSize < 4 || frameSize > size - offset) break;
                if (frameSize >= 12 && (pes[offset + 4] & 0xff) == 0xf8 && (pes[offset + 5] & 0xff) == 0x72 && (pes[offset + 6] & 0xff) == 0x6f && (pes[offset + 7] & 0xff) == 0xba) {
                    readMajorSync(offset);
                }
                // Units before the first major sync or before any known time are skipped, because
                // the track has no format or timestamp yet.
                if (synced && nextAccessUs != C.TIME_UNSET) {
                    if (chunkFrames == 0) chunkTimeUs = nextAccessUs;
                    data.reset(pes, offset + frameSize);
                    data.setPosition(offset);
                    track.sampleData(data, frameSize);
                    chunkSize += frameSize;
                    if (++chunkFrames == CHUNK_FRAMES) emit();
                    // At 48 kHz a unit holds 40 samples, so the time advances 40 × 1,000,000 /
                    // 48,000 = 833 µs.
                    nextAccessUs += samples * 1_000_000L / rate;
                    nextUs = nextAccessUs;
                }
                offset += frameSize;
            }
        }
        size = 0;
        if (isEndOfInput) emit();
    }

    private void readMajorSync(int offset) {
        // In the high nibble of byte 8, the low three bits double the base rate and bit 3 picks
        // 44.1 kHz over 48 kHz. For example, 0x9 gives 44,100 << 1 = 88,200.
        int rateBits = (pes[offset + 8] & 0xff) >>> 4;
        int doublings = rateBits & 7;
        if (doublings > 2) return;
        int sampleRate = ((rateBits & 8) == 0 ? 48_000 : 44_100) << doublings;
        // A 13-bit channel field spans bytes 10–11. When it is zero, a 5-bit field spanning bytes
        // 9 and 10 is used.
        int channelBits = (pes[offset + 10] & 0x1f) << 8 | pes[offset + 11] & 0xff;
        if (channelBits == 0) channelBits = (pes[offset + 9] & 0xf) << 1 | (pes[offset + 10] & 0xff) >>> 7;
        int channelCount = 0;
        for (int i = 0; i < CHANNELS.length; i++) if ((channelBits & (1 << i)) != 0) channelCount += CHANNELS[i];
        if (channelCount == 0) return;
        if (track == null) {
            if (tracksSealed) return;
            track = output.track(trueHdId, C.TRACK_TYPE_AUDIO);
        }
        // Flushing before the new format keeps one sample from mixing units of two formats.
        if (sampleRate != rate || channelCount != this.channelCount) {
            emit();
            rate = sampleRate; this.channelCount = channelCount;
            track.format(new Format.Builder().setId(trackId).setLanguage(language).setRoleFlags(roles).setSampleMimeType(MimeTypes.AUDIO_TRUEHD).setSampleRate(sampleRate).setChannelCount(channelCount).build());
        }
        synced = true;
        samples = 40 << doublings;
    }

    private void emit() {
        if (chunkFrames == 0) return;
        // sampleData already wrote the chunk's bytes, so offset 0 ends the sample at the last
        // written byte.
        track.sampleMetadata(chunkTimeUs, C.BUFFER_FLAG_KEY_FRAME, chunkSize, 0, null);
        chunkSize = 0; chunkFrames = 0;
    }
}
