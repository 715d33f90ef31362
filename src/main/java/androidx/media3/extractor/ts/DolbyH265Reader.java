/*
 * Turns PES payload chunks into H.265 samples by writing every byte to the track as it arrives and
 * describing each sample afterwards by its start and end in a running byte count. consume finds
 * start codes and runs a start, data and end cycle for each NAL unit; that cycle fills the
 * parameter-set and SEI buffers and moves one pending access unit forward. createTracks must run
 * before the first payload. seek clears the parsing state but keeps the format that was already
 * sent, and nothing is emitted before the format exists.
 */
package androidx.media3.extractor.ts;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.ColorInfo;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.CodecSpecificDataUtil;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.container.NalUnitUtil;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.TrackOutput;

import java.util.Collections;
import java.util.function.Function;

// Reads HEVC with Dolby Vision from MPEG-TS PES payloads into Annex B access units (start codes
// kept). NAL units 62 (RPU) and 63 (EL) stay in the sample of the picture they follow. The track
// format is built from VPS/SPS/PPS and passed once through the given function before output.
public final class DolbyH265Reader implements ElementaryStreamReader {
    private static final int VPS = 32;
    private static final int SPS = 33;
    private static final int PPS = 34;
    private static final int AUD = 35;
    private static final int PREFIX_SEI = 39;
    private static final int SUFFIX_SEI = 40;

    private final SeiReader seiReader;
    private final Function<Format, Format> formatFunction;
    /**
     * Start-code match state that findNalUnit keeps between calls, so a start code split across
     * two chunks is still found.
     */
    private final boolean[] prefixFlags = new boolean[3];
    private final NalUnitTargetBuffer vps = new NalUnitTargetBuffer(VPS, 128);
    private final NalUnitTargetBuffer sps = new NalUnitTargetBuffer(SPS, 128);
    private final NalUnitTargetBuffer pps = new NalUnitTargetBuffer(PPS, 128);
    private final NalUnitTargetBuffer prefixSei = new NalUnitTargetBuffer(PREFIX_SEI, 128);
    private final NalUnitTargetBuffer suffixSei = new NalUnitTargetBuffer(SUFFIX_SEI, 128);
    private final ParsableByteArray seiWrapper = new ParsableByteArray();

    private String formatId;
    private TrackOutput output;
    private boolean hasOutputFormat;
    /**
     * Bytes handed to the output since the last seek. Every position below is measured in this
     * count, and a sample's offset is this count minus the sample's end.
     */
    private long totalBytesWritten;
    /**
     * Time of the PES packet being read; a NAL unit and an access unit take the time that was
     * current when their start code was found.
     */
    private long pesTimeUs;

    // Current NAL unit. For a slice, sliceBytesSeen counts the header bytes read so far until
    // first_slice_segment_in_pic_flag (first bit after the 2-byte header) is known; otherwise -1.
    private int nalType;
    private long nalPosition;
    private long nalTimeUs;
    private int sliceBytesSeen;

    // Pending access unit: it becomes a sample only once it holds a slice.
    private boolean auStarted;
    private boolean auHasPicture;
    private boolean auKeyframe;
    /**
     * Position of the first NAL unit of the pending access unit, so a sample also holds the
     * parameter sets, delimiter or SEI that came before its slice.
     */
    private long auPosition;
    private long auTimeUs;

    public DolbyH265Reader(SeiReader seiReader, Function<Format, Format> formatFunction) {
        this.seiReader = seiReader;
        this.formatFunction = formatFunction;
        seek();
    }

    @Override
    public void seek() {
        // hasOutputFormat stays set, so the format goes out once per reader and parameter sets are
        // not collected after a seek. Restarting the count at zero does no harm because sample
        // offsets are relative to it.
        totalBytesWritten = 0;
        pesTimeUs = C.TIME_UNSET;
        NalUnitUtil.clearPrefixFlags(prefixFlags);
        vps.reset();
        sps.reset();
        pps.reset();
        prefixSei.reset();
        suffixSei.reset();
        seiReader.flush();
        nalType = -1;
        sliceBytesSeen = -1;
        auStarted = false;
        auHasPicture = false;
        auKeyframe = false;
    }

    @Override
    public void createTracks(ExtractorOutput extractorOutput,
                             TsPayloadReader.TrackIdGenerator idGenerator) {
        idGenerator.generateNewId();
        formatId = idGenerator.getFormatId();
        output = extractorOutput.track(idGenerator.getTrackId(), C.TRACK_TYPE_VIDEO);
        seiReader.createTracks(extractorOutput, idGenerator);
    }

    @Override
    public void packetStarted(long pesTimeUs, @TsPayloadReader.Flags int flags) {
        this.pesTimeUs = pesTimeUs;
    }

    @Override
    public void consume(ParsableByteArray data) {
        int offset = data.getPosition();
        int limit = data.limit();
        byte[] array = data.getData();
        // The whole chunk is written before scanning, so the count already includes it, and start
        // positions are found by subtracting the bytes after the start code. Example: 7 bytes take
        // the count to 107, so a start code at index 4 sits at 107 - (7 - 4) = 104.
        totalBytesWritten += data.bytesLeft();
        output.sampleData(data, data.bytesLeft());
        while (true) {
            // Returns the index of the next start code, or limit when the rest of the chunk holds
            // none.
            int nalOffset = NalUnitUtil.findNalUnit(array, offset, limit, prefixFlags);
            if (nalOffset == limit) {
                nalUnitData(array, offset, limit);
                return;
            }
            int type = NalUnitUtil.getH265NalUnitType(array, nalOffset);
            // A negative distance means part of the start code arrived in an earlier call.
            int lengthToNal = nalOffset - offset;
            if (lengthToNal > 0) {
                nalUnitData(array, offset, nalOffset);
            }
            // The earlier start-code bytes were already appended to the ending unit, so they are
            // cut from it. Example: two zero bytes at the end of the last chunk give lengthToNal
            // -2 and discard 2.
            endNalUnit(lengthToNal < 0 ? -lengthToNal : 0);
            startNalUnit(totalBytesWritten - (limit - nalOffset), type);
            offset = nalOffset + 3;
        }
    }

    @Override
    public void packetFinished(boolean isEndOfInput) {
        // The end of a packet alone emits nothing; an access unit ends only when the next one
        // starts or input ends.
        if (isEndOfInput) {
            finish();
        }
    }

    // Emits the pending access unit at end of input. Further calls emit nothing until new data.
    public void finish() {
        // Closing the last NAL unit passes a pending SEI on before the access unit is emitted up
        // to the final byte, with offset 0.
        endNalUnit(0);
        nalType = -1;
        sliceBytesSeen = -1;
        endAccessUnit(totalBytesWritten);
        seiReader.flush();
    }

    private void startNalUnit(long position, int type) {
        nalType = type;
        nalPosition = position;
        nalTimeUs = pesTimeUs;
        // Types 0 to 31 are slices. Their first bytes are counted so the flag can still be read
        // when the header arrives in pieces.
        sliceBytesSeen = type <= 31 ? 0 : -1;
        // Types 62 and 63, suffix SEI and slices never start a unit here, so they join the unit
        // already pending.
        if ((type >= VPS && type <= AUD) || type == PREFIX_SEI) {
            startAccessUnit(position, pesTimeUs);
        }
        if (!hasOutputFormat) {
            vps.startNalUnit(type);
            sps.startNalUnit(type);
            pps.startNalUnit(type);
        }
        prefixSei.startNalUnit(type);
        suffixSei.startNalUnit(type);
    }

    private void nalUnitData(byte[] data, int offset, int limit) {
        if (sliceBytesSeen >= 0) {
            // The flag byte is the third byte after the start code. With the whole header in this
            // chunk, sliceBytesSeen is 0 and index is offset + 2; if one byte came in the earlier
            // chunk, it is 1 and index is offset + 1.
            int index = offset + 2 - sliceBytesSeen;
            if (index < limit) {
                sliceStarted((data[index] & 0x80) != 0);
            } else {
                sliceBytesSeen += limit - offset;
            }
        }
        if (!hasOutputFormat) {
            vps.appendToNalUnit(data, offset, limit);
            sps.appendToNalUnit(data, offset, limit);
            pps.appendToNalUnit(data, offset, limit);
        }
        prefixSei.appendToNalUnit(data, offset, limit);
        suffixSei.appendToNalUnit(data, offset, limit);
    }

    private void endNalUnit(int discardPadding) {
        if (!hasOutputFormat) {
            vps.endNalUnit(discardPadding);
            sps.endNalUnit(discardPadding);
            pps.endNalUnit(discardPadding);
            if (vps.isCompleted() && sps.isCompleted() && pps.isCompleted()) {
                outputFormat();
            }
        }
        if (prefixSei.endNalUnit(discardPadding)) {
            consumeSei(prefixSei);
        }
        if (suffixSei.endNalUnit(discardPadding)) {
            consumeSei(suffixSei);
        }
    }

    // A slice with first_slice_segment_in_pic_flag starts a picture; other slices join the current
    // one. Slices seen before any access unit start are skipped.
    private void sliceStarted(boolean firstInPicture) {
        sliceBytesSeen = -1;
        if (firstInPicture) {
            startAccessUnit(nalPosition, nalTimeUs);
        }
        if (auStarted) {
            auHasPicture = true;
            // Types 16 to 23 are the H.265 IRAP range; one such slice marks the whole access unit
            // as a key frame.
            auKeyframe |= nalType >= 16 && nalType <= 23;
        }
    }

    // The NAL unit at position begins a new access unit unless the pending one has no slice yet.
    private void startAccessUnit(long position, long timeUs) {
        // Example: a delimiter, VPS, SPS, PPS, prefix SEI and first slice form one unit starting
        // at the delimiter, because none of them ends a unit that has no slice yet. The next
        // delimiter then emits it.
        if (auHasPicture) {
            endAccessUnit(position);
        }
        if (!auStarted) {
            auStarted = true;
            auPosition = position;
            auTimeUs = timeUs;
        }
    }

    private void endAccessUnit(long end) {
        // A unit without a slice, a unit before the format and a unit without a time are all
        // dropped, though their bytes stay written. Example: a unit from 100 to 180 with 200 bytes
        // written gives size 80 and offset 20.
        if (auStarted && auHasPicture && hasOutputFormat && auTimeUs != C.TIME_UNSET) {
            output.sampleMetadata(auTimeUs, auKeyframe ? C.BUFFER_FLAG_KEY_FRAME : 0,
                    (int) (end - auPosition), (int) (totalBytesWritten - end), null);
        }
        auStarted = false;
        auHasPicture = false;
        auKeyframe = false;
    }

    private void consumeSei(NalUnitTargetBuffer sei) {
        if (nalTimeUs == C.TIME_UNSET) {
            return;
        }
        // Removes emulation prevention bytes in place and returns the shorter length.
        int length = NalUnitUtil.unescapeStream(sei.nalData, sei.nalLength);
        seiWrapper.reset(sei.nalData, length);
        // 3-byte start code and 2-byte NAL header.
        seiWrapper.skipBytes(5);
        seiReader.consume(nalTimeUs, seiWrapper);
    }

    private void outputFormat() {
        byte[] csd = new byte[vps.nalLength + sps.nalLength + pps.nalLength];
        System.arraycopy(vps.nalData, 0, csd, 0, vps.nalLength);
        System.arraycopy(sps.nalData, 0, csd, vps.nalLength, sps.nalLength);
        System.arraycopy(pps.nalData, 0, csd, vps.nalLength + sps.nalLength, pps.nalLength);
        // Offset 3 skips the start code at the front of the buffer.
        NalUnitUtil.H265SpsData data =
                NalUnitUtil.parseH265SpsNalUnit(sps.nalData, 3, sps.nalLength, null);
        @Nullable String codecs = null;
        if (data.profileTierLevel != null) {
            NalUnitUtil.H265ProfileTierLevel level = data.profileTierLevel;
            codecs = CodecSpecificDataUtil.buildHevcCodecString(level.generalProfileSpace,
                    level.generalTierFlag, level.generalProfileIdc,
                    level.generalProfileCompatibilityFlags, level.constraintBytes,
                    level.generalLevelIdc);
        }
        Format format = new Format.Builder()
                .setId(formatId)
                .setContainerMimeType(MimeTypes.VIDEO_MP2T)
                .setSampleMimeType(MimeTypes.VIDEO_H265)
                .setCodecs(codecs)
                .setWidth(data.width)
                .setHeight(data.height)
                .setPixelWidthHeightRatio(data.pixelWidthHeightRatio)
                .setMaxNumReorderSamples(data.maxNumReorderPics)
                .setColorInfo(new ColorInfo.Builder()
                        .setColorSpace(data.colorSpace)
                        .setColorRange(data.colorRange)
                        .setColorTransfer(data.colorTransfer)
                        .setLumaBitdepth(data.bitDepthLumaMinus8 + 8)
                        .setChromaBitdepth(data.bitDepthChromaMinus8 + 8)
                        .build())
                .setInitializationData(Collections.singletonList(csd))
                .build();
        // The function receives the complete built format, and its result is the only format sent.
        output.format(formatFunction.apply(format));
        seiReader.setReorderingQueueSize(data.maxNumReorderPics);
        hasOutputFormat = true;
    }
}
