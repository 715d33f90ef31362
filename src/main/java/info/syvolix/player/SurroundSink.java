/*
 * Wraps another media3 AudioSink and picks one route for each input format. The format can go to
 * the delegate unchanged, only the DTS core frames of each buffer can be sent, or the encoded
 * input can run through a native SurroundCodec session that outputs PCM, AC3, E-AC3 or DTS. select
 * turns the mode, format and device support into a route, configure sets up the delegate for it,
 * and handleBuffer feeds buffers along it, holding converted output in pending until the delegate
 * accepts it. clear drops per-stream state. Force mode keeps bitstream passthrough and makes
 * delegate failures non-recoverable.
 */
package info.syvolix.player;

import static info.syvolix.player.SurroundCodec.AC3;
import static info.syvolix.player.SurroundCodec.DTS;
import static info.syvolix.player.SurroundCodec.EAC3;
import static info.syvolix.player.SurroundCodec.PCM;
import static info.syvolix.player.SurroundCodec.TRUEHD;

import android.content.Context;
import android.util.Log;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.exoplayer.audio.AudioCapabilities;
import androidx.media3.exoplayer.audio.AudioOffloadSupport;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.audio.ForwardingAudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.extractor.DtsUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Objects;

final class SurroundSink extends ForwardingAudioSink {
    /**
     * DIRECT and CORE are route values held in path beside the SurroundCodec ids 0 to 4; DIRECT
     * shares -1 with the DECODE mode, but the two are compared against different fields.
     */
    private static final int DIRECT = -1;
    /**
     * DECODE converts to PCM only when no platform decoder exists; CORE_MODE, DD_MODE, PLUS_MODE
     * and DTS_MODE prefer DTS core, AC3, E-AC3 and DTS output in select.
     */
    static final int DECODE = -1;
    static final int CORE_MODE = 3;
    static final int DD_MODE = 4;
    static final int PLUS_MODE = 5;
    static final int DTS_MODE = 6;

    private static final int CORE = -2;

    private final Context context;
    private final int mode;
    private int path = DIRECT;
    private long session;
    /**
     * Filled by SurroundCodec.process: index 0 is a status that is negative on failure, index 1
     * goes to the delegate as the encoded access unit count, and index 2 is the output sample
     * count added to samples.
     */
    private final int[] metrics = new int[3];
    private ByteBuffer pending;
    private final byte[] header = new byte[10];
    /**
     * Converted output is stamped baseTimeUs plus samples at 48 kHz, with baseTimeUs taken from
     * the first converted buffer.
     */
    private long baseTimeUs = C.TIME_UNSET;
    private long samples;
    private int channels;
    private int configuredRate;
    /**
     * True while the current input has already been converted or sliced and only its output awaits
     * the delegate, so a repeated handleBuffer call with the same buffer does not process it
     * twice.
     */
    private boolean submitted;
    private boolean coreHeaderRead;
    private Format source;
    /**
     * True when the previous buffer held exactly one DTS core frame; an extension substream buffer
     * that follows it is then dropped.
     */
    private boolean precedingCore;
    /**
     * Set once the native session has been flushed at end of stream, so repeated playToEndOfStream
     * calls flush only once.
     */
    private boolean finished;
    volatile String active = "";

    SurroundSink(Context context, AudioSink delegate, int mode) {
        super(delegate);
        this.context = context.getApplicationContext();
        this.mode = mode;
    }

    /**
     * With offload the builder gets a fixed capabilities object whose second argument, 10, is the
     * maximum channel count.
     */
    static DefaultAudioSink.Builder builder(Context context, boolean offload) {
        if (!offload) return new DefaultAudioSink.Builder(context);
        // fixed encoding set instead of the capabilities reported by the device
        AudioCapabilities capabilities = new AudioCapabilities(
                new int[] { C.ENCODING_PCM_16BIT, C.ENCODING_AC3, C.ENCODING_E_AC3,
                        C.ENCODING_DOLBY_TRUEHD, C.ENCODING_DTS, C.ENCODING_DTS_HD,
                        C.ENCODING_DTS_UHD_P2, C.ENCODING_AC4 }, 10);
        return new DefaultAudioSink.Builder().setAudioCapabilities(capabilities);
    }

    static Format forcedTransport(Format input) {
        return input.buildUpon()
                .setSampleMimeType(AudioOutputPolicy.transportMime(input.sampleMimeType))
                .setChannelCount(AudioOutputPolicy.transportChannels(
                        input.sampleMimeType, input.channelCount))
                .setSampleRate(input.sampleRate > 0 ? input.sampleRate : 48000)
                .build();
    }

    private static int sourceCodec(Format format) {
        String mime = format.sampleMimeType;
        if (MimeTypes.AUDIO_DTS.equals(mime) || MimeTypes.AUDIO_DTS_HD.equals(mime))
            return DTS;
        if (MimeTypes.AUDIO_TRUEHD.equals(mime)) return TRUEHD;
        if (MimeTypes.AUDIO_AC3.equals(mime)) return AC3;
        if (MimeTypes.AUDIO_E_AC3.equals(mime) || MimeTypes.AUDIO_E_AC3_JOC.equals(mime))
            return EAC3;
        return DECODE;
    }

    private static String mime(int codec) {
        return switch (codec) {
            case CORE, DTS -> MimeTypes.AUDIO_DTS;
            case AC3 -> MimeTypes.AUDIO_AC3;
            case EAC3 -> MimeTypes.AUDIO_E_AC3;
            default -> MimeTypes.AUDIO_RAW;
        };
    }

    private static Format output(int codec, int channels, int sampleRate) {
        return new Format.Builder()
                .setSampleMimeType(mime(codec))
                .setChannelCount(channels)
                .setSampleRate(sampleRate)
                .setPcmEncoding(codec == PCM ? C.ENCODING_PCM_16BIT : C.ENCODING_INVALID)
                .build();
    }

    /**
     * A mode is checked by probing 6-channel 48 kHz passthrough of its target codec; CORE_MODE
     * needs only that probe, while the AC3, E-AC3 and DTS encoding modes also need the native
     * library.
     */
    static boolean selectable(Context context, int mode) {
        // mode 7 forces bitstream passthrough and needs no conversion route
        if (mode < CORE_MODE || mode == AudioOutputPolicy.FORCE) return true;
        int codec = switch (mode) {
            case DD_MODE -> AC3;
            case PLUS_MODE -> EAC3;
            default -> DTS;
        };
        if (mode != CORE_MODE && !SurroundCodec.AVAILABLE) return false;
        return AudioCapabilities.getCapabilities(context, AudioAttributes.DEFAULT, null)
                .isPassthroughPlaybackSupported(output(codec, 6, 48000), AudioAttributes.DEFAULT);
    }

    /**
     * Force mode, sources other than DTS, TrueHD, AC3 and E-AC3, and encrypted or DRM formats go
     * direct, and DECODE converts to PCM only when no decoder is found or the query fails.
     * Otherwise the order is DTS core, then the mode's preferred codec, native passthrough, E-AC3
     * for TrueHD, AC3 and PCM. Example: in DD_MODE an AC3 source stays direct when the delegate
     * takes it and is re-encoded to AC3 when it does not.
     */
    private int select(Format format) {
        if (mode == AudioOutputPolicy.FORCE) return DIRECT;
        int source = sourceCodec(format);
        if (source < 0 || format.cryptoType != C.CRYPTO_TYPE_NONE || format.drmInitData != null)
            return DIRECT;
        if (mode == DECODE) {
            if (!SurroundCodec.AVAILABLE) return DIRECT;
            try {
                List<MediaCodecInfo> decoders = MediaCodecUtil.getDecoderInfosSoftMatch(
                        MediaCodecSelector.DEFAULT, format, false, false);
                return decoders.isEmpty() ? PCM : DIRECT;
            } catch (MediaCodecUtil.DecoderQueryException failed) {
                return PCM;
            }
        }
        int output = outputChannels(format);
        boolean nativePassthrough = super.getFormatSupport(format) != SINK_FORMAT_UNSUPPORTED;
        if (source == DTS && supported(DTS, output)) {
            // && binds tighter than ||, so the DTS-HD check applies only in mode 0; DTS_MODE also
            // lands here and sends the core instead of encoding DTS.
            if (mode == CORE_MODE || mode == DTS_MODE || mode == 0 && !AudioCapabilities.getCapabilities(
                    context, AudioAttributes.DEFAULT, null).supportsEncoding(C.ENCODING_DTS_HD))
                return CORE;
        }
        // The core route needs no library, but every conversion below does.
        if (!SurroundCodec.AVAILABLE) return DIRECT;
        if (mode == DD_MODE && supported(AC3, output)) return source == AC3 && nativePassthrough ? DIRECT : AC3;
        if (mode == PLUS_MODE && supported(EAC3, output)) return source == EAC3 && nativePassthrough ? DIRECT : EAC3;
        if (mode == DTS_MODE && supported(DTS, output)) return DTS;
        if (nativePassthrough) return DIRECT;
        if (source == TRUEHD && supported(EAC3, output)) return EAC3;
        if (supported(AC3, output)) return AC3;
        return PCM;
    }

    /**
     * Mono and stereo give 2 output channels; any other count, unknown included, gives 6.
     */
    private static int outputChannels(Format format) {
        return format.channelCount == 1 || format.channelCount == 2 ? 2 : 6;
    }

    private boolean supported(int codec, int channels) {
        return super.getFormatSupport(output(codec, channels, 48000)) != SINK_FORMAT_UNSUPPORTED;
    }

    @Override
    public boolean supportsFormat(Format format) {
        return getFormatSupport(format) != SINK_FORMAT_UNSUPPORTED;
    }

    /**
     * In force mode bitstream types are claimed as directly supported without asking the delegate.
     * Any conversion route reports transcoding. In DECODE mode, encoded formats left on the direct
     * route are reported unsupported, so they are not passed here encoded.
     */
    @Override
    public int getFormatSupport(Format format) {
        if (mode == AudioOutputPolicy.FORCE && AudioOutputPolicy.bitstream(format.sampleMimeType))
            return SINK_FORMAT_SUPPORTED_DIRECTLY;
        if (select(format) != DIRECT) return SINK_FORMAT_SUPPORTED_WITH_TRANSCODING;
        return mode == DECODE && !MimeTypes.AUDIO_RAW.equals(format.sampleMimeType)
                ? SINK_FORMAT_UNSUPPORTED : super.getFormatSupport(format);
    }

    @Override
    public AudioOffloadSupport getFormatOffloadSupport(Format format) {
        // Offload is offered only for direct routes outside DECODE and force modes.
        return mode == DECODE || mode == AudioOutputPolicy.FORCE
                || select(format) != DIRECT
                ? AudioOffloadSupport.DEFAULT_UNSUPPORTED
                : super.getFormatOffloadSupport(format);
    }

    @Override
    public void configure(Format format, int bufferSize, int[] channelMap)
            throws ConfigurationException {
        // Computed before clear, which resets precedingCore; the flag survives only when the new
        // format is still DTS and has the same id.
        boolean dtsSubstream = precedingCore && source != null
                && sourceCodec(source) == DTS && sourceCodec(format) == DTS
                && Objects.equals(source.id, format.id);
        clear();
        precedingCore = dtsSubstream;
        source = format;
        path = select(format);
        if (path == DIRECT) {
            if (mode == AudioOutputPolicy.FORCE
                    && AudioOutputPolicy.bitstream(format.sampleMimeType)) {
                Format forced = forcedTransport(format);
                int encoding = MimeTypes.getEncoding(forced.sampleMimeType, forced.codecs);
                // When the caller gives no buffer size, the default passthrough size for the
                // forced encoding and rate is used.
                int forcedBufferSize = DefaultAudioSink.AudioTrackBufferSizeProvider.DEFAULT
                        .getBufferSizeInBytes(0, encoding, DefaultAudioSink.OUTPUT_MODE_PASSTHROUGH, 1,
                                forced.sampleRate, Format.NO_VALUE, 1.0);
                active = "Forced passthrough requested · " + format.sampleMimeType
                        + " → " + forced.sampleMimeType + " · original encoded frames";
                try {
                    super.configure(forced,
                            bufferSize > 0 ? bufferSize : forcedBufferSize, null);
                } catch (ConfigurationException encodingRejected) {
                    active = active + " · configuration failed; no PCM fallback";
                    throw encodingRejected;
                }
                Log.i("TZPlayer", active);
                return;
            }
            active = mode == AudioOutputPolicy.FORCE
                    ? "PCM · source has no Android surround bitstream path" : "";
            super.configure(format, bufferSize, channelMap);
            return;
        }
        channels = outputChannels(format);
        // Only the core route keeps the source rate, halved until it is at most 48000: 96000
        // becomes 48000 and 88200 becomes 44100. Conversions always output 48000.
        int rate = path == CORE && format.sampleRate > 0 ? format.sampleRate : 48000;
        while (rate > 48000) rate /= 2;
        // Buffer size 0 leaves sizing to the delegate; configuredRate is kept for the core-header
        // check in handleBuffer.
        super.configure(output(path, channels, rate), 0, null);
        configuredRate = rate;
        active = format.sampleMimeType + " → " + (path == CORE ? "DTS core" : mime(path));
        Log.i("TZPlayer", "Surround route " + active);
    }

    /**
     * path and active are left alone, so the route chosen by configure stays in force.
     */
    private void clear() {
        if (session != 0) SurroundCodec.close(session);
        session = 0;
        pending = null;
        precedingCore = false;
        finished = false;
        submitted = false;
        coreHeaderRead = false;
        baseTimeUs = C.TIME_UNSET;
        samples = 0;
    }

    private void convert(ByteBuffer input) throws WriteException {
        if (session == 0) {
            // The session opens on the first converted buffer and runs from the source codec to
            // path at the chosen channel count; a zero handle means failure.
            session = SurroundCodec.open(sourceCodec(source), path, channels);
            if (session == 0) throw new WriteException(-1, source, false);
        }
        int offset = input == null ? 0 : input.position();
        int length = input == null ? 0 : input.remaining();
        // A null result means nothing to send yet, which drain treats as done.
        pending = SurroundCodec.process(session, input, offset, length, metrics);
        if (metrics[0] < 0) {
            Log.e("TZPlayer", "Surround conversion failed: "
                    + metrics[0] + " " + active);
            throw new WriteException(metrics[0], source, false);
        }
        if (pending != null) pending.order(ByteOrder.nativeOrder());
    }

    private boolean drain() throws InitializationException, WriteException {
        if (pending == null) return true;
        long time = baseTimeUs + samples * C.MICROS_PER_SECOND / 48000;
        // Example: after 96000 samples the stamp is 2,000,000 µs past baseTimeUs. If the delegate
        // refuses, pending and samples stay, so the retry sends the same data and stamp.
        if (!super.handleBuffer(pending, time, metrics[1])) return false;
        samples += metrics[2];
        pending = null;
        return true;
    }

    @Override
    public boolean handleBuffer(ByteBuffer buffer, long presentationTimeUs, int encodedAccessUnitCount)
            throws InitializationException, WriteException {
        if (path == DIRECT) {
            try {
                return super.handleBuffer(buffer, presentationTimeUs, encodedAccessUnitCount);
            } catch (InitializationException failed) {
                // Force mode rethrows delegate failures as non-recoverable and notes them in
                // active; other modes rethrow them unchanged.
                if (mode != AudioOutputPolicy.FORCE) throw failed;
                active += " · AudioTrack initialization failed; no PCM fallback";
                throw new InitializationException(failed.getMessage(), failed.audioTrackState,
                        failed.format, false, failed);
            } catch (WriteException failed) {
                if (mode != AudioOutputPolicy.FORCE) throw failed;
                active += " · AudioTrack write failed; no PCM fallback";
                throw new WriteException(failed.errorCode, failed.format, false);
            }
        }
        int core = 0;
        // On a fresh DTS buffer, core is the size of a core frame at the buffer start, or 0. An
        // extension substream right after a buffer that was exactly one core frame is dropped as
        // consumed. Otherwise the flag is set again only when this buffer is exactly one core
        // frame.
        if (!submitted && sourceCodec(source) == DTS) {
            core = coreSize(buffer, header);
            if (precedingCore && isExtension(buffer)) {
                precedingCore = false;
                ((Buffer) buffer).position(buffer.limit());
                return true;
            }
            precedingCore = core > 0 && core == buffer.remaining();
        }
        if (path == CORE) {
            if (!submitted) {
                if (core > 0) {
                    // The first core header is parsed once per stream; if its rate or channel
                    // count differs from the configured output, the delegate is reconfigured, and
                    // parse or configure errors become non-recoverable write errors.
                    if (!coreHeaderRead && core >= 18) {
                        byte[] coreHeader = new byte[18];
                        buffer.duplicate().get(coreHeader);
                        Format parameters;
                        try {
                            parameters = DtsUtil.parseDtsFormat(coreHeader, null, null, 0, null);
                        } catch (IndexOutOfBoundsException malformed) {
                            throw new WriteException(-1, source, false);
                        }
                        if (parameters.sampleRate > 0 && parameters.channelCount > 0
                                && (parameters.sampleRate != configuredRate
                                || parameters.channelCount != channels)) {
                            try {
                                super.configure(parameters, 0, null);
                            } catch (ConfigurationException rejected) {
                                throw new WriteException(-1, source, false);
                            }
                            configuredRate = parameters.sampleRate;
                            channels = parameters.channelCount;
                        }
                        coreHeaderRead = true;
                    }
                    // pending covers only the core frame, so bytes after it in the buffer are
                    // never sent.
                    pending = buffer.slice().order(ByteOrder.nativeOrder());
                    ((Buffer) pending).limit(core);
                } else {
                    // A buffer without a core frame switches the stream to 48 kHz DTS encoding
                    // through the native library and continues through the conversion steps below.
                    if (!SurroundCodec.AVAILABLE) throw new WriteException(-1, source, false);
                    path = DTS;
                    channels = outputChannels(source);
                    active = source.sampleMimeType + " → DTS (encode)";
                    try {
                        super.configure(output(path, channels, 48000), 0, null);
                    } catch (ConfigurationException rejected) {
                        throw new WriteException(-1, source, false);
                    }
                }
            }
            if (path == CORE) {
                // submitted is set first, so a retried call skips parsing and resends the same
                // slice with the buffer's own timestamp; once accepted, the whole input is marked
                // consumed.
                submitted = true;
                if (!super.handleBuffer(pending, presentationTimeUs, 1)) return false;
                pending = null;
                submitted = false;
                ((Buffer) buffer).position(buffer.limit());
                return true;
            }
        }
        if (!submitted) {
            // If the incoming timestamp strays more than 200 ms from the synthesised clock,
            // session and timing are reset and the delegate gets a discontinuity; baseTimeUs then
            // restarts from this buffer.
            if (baseTimeUs != C.TIME_UNSET) {
                long audioTime = baseTimeUs + samples * C.MICROS_PER_SECOND / 48000;
                if (Math.abs(presentationTimeUs - audioTime) > 200_000) {
                    clear();
                    super.handleDiscontinuity();
                }
            }
            if (baseTimeUs == C.TIME_UNSET) baseTimeUs = presentationTimeUs;
            convert(buffer);
            submitted = true;
        }
        if (!drain()) return false;
        submitted = false;
        ((Buffer) buffer).position(buffer.limit());
        return true;
    }

    /**
     * Reads the big-endian sync word at the buffer position without moving it.
     */
    private static boolean isExtension(ByteBuffer buffer) {
        if (buffer.remaining() < 4) return false;
        int offset = buffer.position();
        int value = ((buffer.get(offset) & 0xff) << 24)
                | ((buffer.get(offset + 1) & 0xff) << 16)
                | ((buffer.get(offset + 2) & 0xff) << 8)
                | (buffer.get(offset + 3) & 0xff);
        return DtsUtil.getFrameType(value) == DtsUtil.FRAME_TYPE_EXTENSION_SUBSTREAM;
    }

    /**
     * Copies the first loaded.length bytes and builds the sync word from the first four. Returns
     * the frame size only for a core frame whose size lies between the header length and the bytes
     * remaining, and 0 otherwise; the position does not move.
     */
    static int coreSize(ByteBuffer buffer, byte[] loaded) {
        if (buffer.remaining() < loaded.length) return 0;
        int offset = buffer.position();
        int preamble = 0;
        for (int index = 0; index < loaded.length; index++) {
            loaded[index] = buffer.get(offset + index);
            if (index < 4) preamble = (preamble << 8) | (loaded[index] & 0xff);
        }
        if (DtsUtil.getFrameType(preamble) != DtsUtil.FRAME_TYPE_CORE) return 0;
        int parsed = DtsUtil.getDtsFrameSize(loaded);
        return parsed >= loaded.length && parsed <= buffer.remaining() ? parsed : 0;
    }

    @Override
    public void playToEndOfStream() throws WriteException {
        // Flushes the native session once with an empty range.
        if (session != 0 && !finished) {
            convert(null);
            finished = true;
        }
        if (pending != null) {
            try {
                // While flushed output is refused, the method returns before ending the delegate,
                // and isEnded stays false. Initialization errors become write errors because this
                // method can only throw WriteException.
                if (!drain()) return;
            } catch (InitializationException notExpected) {
                throw new WriteException(-1, source, false);
            }
        }
        try {
            super.playToEndOfStream();
        } catch (WriteException rejected) {
            if (mode != AudioOutputPolicy.FORCE) throw rejected;
            active += " · AudioTrack drain failed; no PCM fallback";
            throw new WriteException(rejected.errorCode, rejected.format, false);
        }
    }

    @Override
    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        // In force mode this override and the next two pin default playback parameters, turn
        // silence skipping off and disable offload.
        super.setPlaybackParameters(mode == AudioOutputPolicy.FORCE
                ? PlaybackParameters.DEFAULT : playbackParameters);
    }

    @Override
    public void setSkipSilenceEnabled(boolean enabled) {
        super.setSkipSilenceEnabled(mode != AudioOutputPolicy.FORCE && enabled);
    }

    @Override
    public void setOffloadMode(int offloadMode) {
        super.setOffloadMode(mode == AudioOutputPolicy.FORCE
                ? AudioSink.OFFLOAD_MODE_DISABLED : offloadMode);
    }

    @Override
    public boolean isEnded() {
        // Output still held in pending keeps the sink from reporting ended and counts as pending
        // data.
        return pending == null && super.isEnded();
    }

    @Override
    public boolean hasPendingData() {
        return pending != null || super.hasPendingData();
    }

    @Override
    public void handleDiscontinuity() {
        clear();
        super.handleDiscontinuity();
    }

    @Override
    public void flush() {
        clear();
        super.flush();
    }

    @Override
    public void reset() {
        // Unlike flush and discontinuity, reset also returns path to DIRECT and clears active.
        clear();
        path = DIRECT;
        active = "";
        super.reset();
    }

    @Override
    public void release() {
        clear();
        super.release();
    }
}
