/*
 * Builds the player's renderers so that plain MediaCodec video decoding goes through a Video
 * renderer that shares one DolbySession with the display. An FEL renderer can be placed ahead of
 * it. Two selector wrappers widen decoder lookup: VC-1 falls back to a second MIME type, and alias
 * MIME types are merged with hardware decoders first. On each input format change the renderer
 * picks a route from the session and hands the codec the output format for that route. Each queued
 * buffer can then be inspected or rewritten, and what it finds is stored in the session's route,
 * flags, counters and decoder fields.
 */
package info.syvolix.player;

import android.content.Context;
import android.media.MediaCrypto;
import android.os.Handler;
import android.util.Log;

import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

class DolbyRenderersFactory extends DefaultRenderersFactory {
    private final AudioSyncTiming timing;

    /**
     * Shared with the display through context.display.dolby, so the route and flags set here are
     * visible there.
     */
    final DolbySession session;

    DolbyRenderersFactory(Main context, AudioSyncTiming timing) {
        super(context);
        // With fallback on, if one decoder fails to initialize, the next one in the list is tried;
        // the base-route filtering below relies on that list.
        setEnableDecoderFallback(true);
        this.timing = timing;
        session = new DolbySession(context);
        context.display.dolby = session;
    }

    @Override
    protected void buildVideoRenderers(Context context,
            int extensionRendererMode,
            MediaCodecSelector mediaCodecSelector,
            boolean enableDecoderFallback,
            Handler eventHandler,
            VideoRendererEventListener eventListener,
            long allowedVideoJoiningTimeMs,
            ArrayList<Renderer> out) {
        // Added before the default renderers because ExoPlayer gives a track to the first renderer
        // in the list that supports it. It is added only for the FEL preference, with the decoder
        // present and HDR set to AUTO.
        if (session.preference == FelVideoRenderer.PREFERENCE
                && FelDecoder.AVAILABLE && session.hdrPreference == HybridHdr.AUTO) {
            out.add(new FelVideoRenderer(eventHandler, eventListener, session, timing));
        }
        super.buildVideoRenderers(context, extensionRendererMode,
                mediaCodecSelector, enableDecoderFallback,
                eventHandler, eventListener,
                allowedVideoJoiningTimeMs, out);
        for (int i = 0; i < out.size(); i++) {
            // An exact class match leaves subclasses alone, and the break means only the first
            // plain MediaCodec video renderer is replaced.
            if (out.get(i).getClass() == MediaCodecVideoRenderer.class) {
                out.set(i, new Video(context,
                        getCodecAdapterFactory(),
                        mediaCodecSelector,
                        allowedVideoJoiningTimeMs,
                        enableDecoderFallback,
                        eventHandler,
                        eventListener,
                        session,
                        timing));
                break;
            }
        }
    }

    /**
     * Gives a fallback for video/wvc1 when nothing decodes it directly. Decoders for video/vc1 are
     * listed under the requested MIME type, and their codec MIME type, capabilities and flags are
     * carried over.
     */
    static MediaCodecSelector vc1Selector(
            MediaCodecSelector inner, int width, int height) {
        return (mime, secure, tunneling) -> {
            List<MediaCodecInfo> infos = inner.getDecoderInfos(
                    mime, secure, tunneling);
            // Any other MIME type, or a wvc1 query that already has decoders, is returned
            // unchanged.
            if (!"video/wvc1".equals(mime) || !infos.isEmpty()) return infos;
            infos = inner.getDecoderInfos("video/vc1", secure, tunneling);
            List<MediaCodecInfo> out = new ArrayList<>(infos.size());
            for (MediaCodecInfo i : infos) {
                // The size filter runs only when both dimensions are known and the decoder reports
                // capabilities. A 0x0 format keeps every vc1 decoder, while 1920x1080 drops
                // decoders whose video capabilities reject that size.
                if (width > 0 && height > 0 && i.capabilities != null) {
                    android.media.MediaCodecInfo.VideoCapabilities c = i.capabilities.getVideoCapabilities();
                    if (c != null && !c.isSizeSupported(width, height)) continue;
                }
                out.add(MediaCodecInfo.newInstance(i.name, mime, i.codecMimeType,
                        i.capabilities, i.hardwareAccelerated,
                        i.softwareOnly, i.vendor, !i.adaptive,
                        i.secure));
            }
            return out;
        };
    }

    /**
     * When a MIME type has more than one alias, decoders from all aliases are merged under the
     * requested MIME type. If a decoder name appears under several aliases, it keeps the entry
     * from the first alias that listed it.
     */
    static MediaCodecSelector exoticSelector(MediaCodecSelector inner) {
        return (mime, secure, tunneling) -> {
            String[] aliases = HardwareCodecPolicy.aliases(mime);
            // A single alias is taken to be the MIME type itself, so the inner selector is used as
            // is.
            if (aliases.length == 1) {
                return inner.getDecoderInfos(mime, secure, tunneling);
            }
            List<MediaCodecInfo> out = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (String alias : aliases) {
                for (MediaCodecInfo i : inner.getDecoderInfos(alias, secure,
                        tunneling)) {
                    if (!seen.add(i.name)) continue;
                    out.add(MediaCodecInfo.newInstance(i.name, mime,
                            i.codecMimeType, i.capabilities,
                            i.hardwareAccelerated, i.softwareOnly,
                            i.vendor, !i.adaptive, i.secure));
                }
            }
            // Compares b against a, which puts decoders classed as HARDWARE before the rest.
            // List.sort is stable, so order within each group stays the same; for example, [soft1,
            // hw1, soft2] becomes [hw1, soft1, soft2].
            out.sort((a, b) -> Boolean.compare(
                    HardwareCodecPolicy.acceleration(true,
                            b.hardwareAccelerated, b.softwareOnly, b.name)
                            == HardwareCodecPolicy.HARDWARE,
                    HardwareCodecPolicy.acceleration(true,
                            a.hardwareAccelerated, a.softwareOnly, a.name)
                            == HardwareCodecPolicy.HARDWARE));
            return out;
        };
    }

    private static final class Video extends AudioSyncVideoRenderer {
        private final DolbySession session;
        /**
         * True when the current format has no DRM init data and no DRM session. It gates every
         * metadata rewrite below.
         */
        private boolean clear;
        /**
         * Buffers processed since the last format change; the HEVC sampling schedule is based on
         * it.
         */
        private int samples;
        /**
         * Makes the AV1 metadata log appear at most once per format.
         */
        private boolean av1HybridLogged;

        Video(Context context,
                MediaCodecAdapter.Factory factory,
                MediaCodecSelector inner,
                long joiningTime,
                boolean fallback,
                Handler handler,
                VideoRendererEventListener listener,
                DolbySession session,
                AudioSyncTiming timing) {
            super(context, factory, inner, joiningTime, fallback,
                    handler, listener, 50, timing);
            this.session = session;
        }

        @Override
        protected int supportsFormat(MediaCodecSelector selector, Format fmt)
                throws MediaCodecUtil.DecoderQueryException {
            // VC-1 support is judged with the vc1 fallback. Any other format is judged by the
            // output format its chosen route would give the codec, not by the source format.
            if ("video/wvc1".equals(fmt.sampleMimeType)) {
                return super.supportsFormat(vc1Selector(
                        selector, fmt.width, fmt.height), fmt);
            }
            return super.supportsFormat(exoticSelector(selector),
                    DolbySession.output(fmt, session.choose(fmt)));
        }

        @Override
        protected List<MediaCodecInfo> getDecoderInfos(
                MediaCodecSelector selector, Format fmt, boolean required)
                throws MediaCodecUtil.DecoderQueryException {
            if ("video/wvc1".equals(fmt.sampleMimeType)) {
                return super.getDecoderInfos(vc1Selector(
                        selector, fmt.width, fmt.height), fmt, required);
            }
            // Profile 20 skips the base query and asks directly for non-tunneled
            // video/dolby-vision decoders, passing the secure flag through.
            List<MediaCodecInfo> out = DolbySession.profile(fmt) == 20
                    ? selector.getDecoderInfos("video/dolby-vision", required, false)
                    : super.getDecoderInfos(exoticSelector(selector), fmt, required);
            // While HDR10+ is being kept on a clear HEVC, AV1 or VP9 stream, decoders that can
            // handle it are moved to the front. The copy leaves the list the selector returned
            // unchanged.
            if (clear && session.keepPlus && ("video/hevc".equals(fmt.sampleMimeType)
                    || "video/av01".equals(fmt.sampleMimeType)
                    || "video/x-vnd.on2.vp9".equals(fmt.sampleMimeType))) {
                out = new ArrayList<>(out);
                out.sort((a, b) -> Boolean.compare(DolbySession.plusCapable(b.capabilities),
                        DolbySession.plusCapable(a.capabilities)));
            }
            // Only dolby-vision decoders whose names do not point to a different codec family are
            // kept. For an HEVC family, a name containing .dav1. or .dvav. is dropped. A family
            // other than HEVC, AV1 or AVC matches nothing, so the list ends up empty. Profile 20
            // also needs the decoder's codec MIME type to be video/dolby-vision.
            if ((clear || DolbySession.profile(fmt) == 20) && DolbySession.profile(fmt) != 0
                    && "video/dolby-vision".equals(fmt.sampleMimeType)) {
                List<MediaCodecInfo> filtered = new ArrayList<>();
                for (MediaCodecInfo i : out) {
                    String name = i.name.toLowerCase(Locale.ROOT);
                    int family = DolbySession.family(fmt);
                    boolean match = family == DolbyProfilePolicy.HEVC
                            ? !name.contains(".dav1.") && !name.contains(".dvav.")
                            : family == DolbyProfilePolicy.AV1
                                    ? !name.contains(".dvhe.") && !name.contains(".dvav.")
                                    : family == DolbyProfilePolicy.AVC && !name.contains(".dvhe.") && !name.contains(".dav1.");
                    if ("video/dolby-vision".equals(i.mimeType)
                            && (DolbySession.profile(fmt) != 20
                            || "video/dolby-vision".equals(i.codecMimeType))
                            && match) filtered.add(i);
                }
                out = filtered;
            }
            // On the base route, the decoder recorded as failed is removed. alternateBaseDecoder
            // is set only when more than one candidate remains; for example, three candidates with
            // one failed leave two, so it becomes true.
            if (clear && session.route == DolbySession.BASE
                    && "video/hevc".equals(fmt.sampleMimeType)) {
                List<MediaCodecInfo> filtered = new ArrayList<>();
                for (MediaCodecInfo i : out) {
                    if (!i.name.equals(session.failedBaseDecoder)) {
                        filtered.add(i);
                    }
                }
                session.alternateBaseDecoder = filtered.size() > 1;
                out = filtered;
            }
            return out;
        }

        @Override
        protected void onCodecInitialized(
                String name, MediaCodecAdapter.Configuration config,
                long initTime, long initDuration) {
            super.onCodecInitialized(name, config, initTime, initDuration);
            // Records which decoder was actually opened, which can differ from the first candidate
            // once fallback has happened.
            session.activeDecoder = name;
            // If the opened decoder cannot handle HDR10+, keeping it is dropped and stripping is
            // turned on. The supplemental-data and buffer hooks read these two fields.
            if (session.keepPlus
                    && ("video/hevc".equals(config.format.sampleMimeType)
                    || "video/av01".equals(config.format.sampleMimeType)
                    || "video/x-vnd.on2.vp9".equals(config.format.sampleMimeType))
                    && !DolbySession.plusCapable(config.codecInfo.capabilities)) {
                session.keepPlus = false;
                session.stripPlus = true;
            }
            if ("video/wvc1".equals(config.format.sampleMimeType)) {
                Log.i("TZPlayer", "VC-1 decoder=" + name
                        + " configuredMime=" + config.codecInfo.codecMimeType);
            }
            if (DolbySession.profile(session.source) > 0) {
                Log.i("TZDolby", "decoder=" + name + " route=" + session.route);
            }
        }

        @Override
        protected MediaCodecAdapter.Configuration getMediaCodecConfiguration(
                MediaCodecInfo info, Format fmt, MediaCrypto crypto, float rate) {
            DolbyVisionRecord record = DolbyVisionRecord.from(fmt);
            // Native profile 10 on a dolby-vision codec is configured with one CSD built from the
            // record, in place of the format's init data list. All other fields stay as they are.
            if (record != null && record.native10()
                    && "video/dolby-vision".equals(info.codecMimeType)) {
                byte[] dvcc = record.nativeCsd(fmt.initializationData);
                Format nativeFmt = fmt.buildUpon()
                        .setInitializationData(Collections.singletonList(dvcc))
                        .build();
                MediaCodecAdapter.Configuration configuration =
                        super.getMediaCodecConfiguration(info, nativeFmt, crypto, rate);
                Log.i("TZDolby", "P10 native configuration decoder=" + info.name
                        + " mime=" + info.codecMimeType + " csd0Bytes=" + dvcc.length
                        + " dvvCBytes=24");
                return configuration;
            }
            // Profile 20 reaches a codec only through the native trial; onInputFormatChanged
            // rejects it otherwise.
            if (DolbySession.profile(fmt) == 20 && session.native20Trial(fmt)) {
                byte[] dvvc = DolbyVisionRecord.from(fmt)
                        .nativeCsd(fmt.initializationData);
                Format nativeFmt = fmt.buildUpon()
                        .setInitializationData(Collections.singletonList(dvvc))
                        .build();
                MediaCodecAdapter.Configuration configuration =
                        super.getMediaCodecConfiguration(info, nativeFmt, crypto, rate);
                int sourceCsds = fmt.initializationData.size();
                Log.i("TZDolby", "P20 native configuration decoder=" + info.name
                        + " mime=" + info.codecMimeType
                        + " sourceCsdCount=" + sourceCsds
                        + " nativeCsdCount=1 csd0Bytes=" + dvvc.length
                        + " dvwCBytes=24"
                        + " originalProfile=20 verified=false");
                return configuration;
            }
            // Every other format is configured with its own init data.
            return super.getMediaCodecConfiguration(info, fmt, crypto, rate);
        }

        @Override
        protected DecoderReuseEvaluation onInputFormatChanged(FormatHolder holder)
                throws ExoPlaybackException {
            Format fmt = holder.format;
            clear = fmt.drmInitData == null && holder.drmSession == null;
            // Encrypted content always uses PASS, so nothing is rewritten in it.
            int route = clear ? session.choose(fmt) : DolbySession.PASS;
            session.start(fmt, route);
            // Resets the per-format sampling counter and the log latch, so the first 24 buffers of
            // a new format are inspected again.
            samples = 0;
            av1HybridLogged = false;
            int profile = DolbySession.profile(fmt);
            // Profile 20 plays only clear and only through the native trial; there is no fallback.
            if (profile == 20 && (!clear || !session.native20Trial(fmt))) {
                throw createRendererException(new IllegalArgumentException(
                                "Dolby Vision P20: enable the experimental native P20 trial in "
                                        + "video settings; requires a Dolby Vision display and valid "
                                        + "unencrypted version-3 MP4 configuration. No HDR10 fallback."),
                        fmt, PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED);
            }
            // Applies to clear PASS streams only. Profiles 11 and above other than 20 are always
            // rejected. Profiles 1–3, 6, 9 and 10 are rejected unless a Dolby screen is present
            // and the session supports the profile; for example, P3 on a Dolby screen without
            // support throws. Profile 7 is not in either group.
            if (clear && profile > 0 && route == DolbySession.PASS
                    && ((profile >= 11 && profile != 20)
                    || ((profile <= 3 || profile == 6 || profile == 9 || profile == 10)
                    && (!session.screen || !session.supported(fmt, profile))))) {
                throw createRendererException(new IllegalArgumentException(
                                "Dolby Vision P" + profile + ": compatible native decoder/display unavailable; "
                                        + "software conversion is not implemented"),
                        fmt, PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED);
            }
            // Profiles 4 and 5 pass through unchanged only when a Dolby Vision display is present.
            if (clear && !session.screen && route == DolbySession.PASS
                    && (DolbySession.profile(fmt) == 4
                    || DolbySession.profile(fmt) == 5)) {
                throw createRendererException(new IllegalArgumentException(
                                "Dolby Vision display unavailable"), fmt,
                        PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED);
            }
            // The superclass sees the route's output format. The finally block puts the source
            // format back, even when an exception is thrown, so the caller's holder still carries
            // the source format.
            holder.format = DolbySession.output(fmt, route);
            try {
                return super.onInputFormatChanged(holder);
            } finally {
                holder.format = fmt;
            }
        }

        @Override
        protected void handleInputBufferSupplementalData(DecoderInputBuffer buffer)
                throws ExoPlaybackException {
            ByteBuffer supplemental = buffer.supplementalData;
            // Seven bytes are needed because the header check reads offsets p through p+6.
            // Absolute get calls leave the buffer position unchanged.
            if (clear && !buffer.isEncrypted() && supplemental != null
                    && supplemental.remaining() >= 7) {
                int p = supplemental.position();
                // ITU-T T.35 header of an HDR10+ dynamic metadata payload
                if ((supplemental.get(p) & 0xFF) == 0xB5
                        && supplemental.get(p + 1) == 0
                        && supplemental.get(p + 2) == 0x3C
                        && supplemental.get(p + 3) == 0
                        && supplemental.get(p + 4) == 1
                        && supplemental.get(p + 5) == 4
                        && (supplemental.get(p + 6) == 0
                        || supplemental.get(p + 6) == 1)) {
                    // Bit 0x40 records that HDR10+ was seen. When stripping, returning early means
                    // the payload never reaches the superclass or the codec.
                    session.flags |= 0x40;
                    if (session.stripPlus) return;
                }
            }
            super.handleInputBufferSupplementalData(buffer);
        }

        @Override
        protected void onQueueInputBuffer(DecoderInputBuffer buffer)
                throws ExoPlaybackException {
            // Reads the session's source format rather than the route's output format, since
            // profile and family come from the stream itself.
            Format fmt = session.source;
            if (clear && !buffer.isEncrypted() && buffer.data != null
                    && DolbySession.family(fmt) == DolbyProfilePolicy.AV1) {
                if ((session.flags & 0x40) == 0
                        && Av1DolbyMetadata.hasHdr10Plus(buffer.data)) {
                    session.flags |= 0x40;
                }
                // For profile 10, any route other than BASE strips HDR10+. BASE with a compatible
                // base layer calls stripForBase, passing whether HDR10+ is kept. Any other AV1
                // stream is stripped of HDR10+ only when stripping is on; otherwise nothing is
                // removed.
                int removed = DolbySession.profile(fmt) == 10 && session.route != DolbySession.BASE
                        ? Av1DolbyMetadata.stripHdr10Plus(buffer.data)
                        : DolbySession.profile(fmt) == 10 && session.route == DolbySession.BASE
                        && DolbySession.hasCompatibleBase(fmt)
                        ? Av1DolbyMetadata.stripForBase(buffer.data, session.keepPlus)
                        : session.stripPlus
                        ? Av1DolbyMetadata.stripHdr10PlusOnly(buffer.data)
                        : 0;
                if (removed > 0 && !av1HybridLogged) {
                    av1HybridLogged = true;
                    Log.i("TZDolby", "AV1 metadata route=" + session.route
                            + " keepHDR10Plus=" + session.keepPlus
                            + " original AV1 picture preserved");
                }
            }
            if (clear && !buffer.isEncrypted() && buffer.data != null && fmt != null
                    && DolbyNal.AVAILABLE) {
                int route = session.route;
                // Because && binds tighter than ||, a buffer is processed when stripping, on a
                // rewriting route, within the first 24 buffers, or on every 240th buffer while no
                // HDR10+ has been seen. For example, in PASS mode without stripping, buffer 480 is
                // inspected if no HDR10+ has appeared and skipped once it has.
                if (DolbySession.inspectHevc(fmt)
                        && (session.stripPlus || route != DolbySession.PASS
                        || samples < 24 || samples % 240 == 0
                        && (session.flags & 0x40) == 0)) {
                    // Upper 32 bits carry the detected flags, lower bits the new data length
                    long result = DolbyNal.process(buffer.data, buffer.data.limit(),
                            route | (session.stripPlus ? 4 : 0));
                    // A negative result is fatal only on a route that depends on the rewrite; in
                    // PASS mode it is ignored.
                    if (result < 0 && route != DolbySession.PASS) {
                        throw createRendererException(
                                new IllegalArgumentException("Unrecognized Dolby HEVC access unit"),
                                fmt, PlaybackException.ERROR_CODE_DECODING_FAILED);
                    } else if (result >= 0) {
                        // For example, a result of (0x44 << 32) | 1000 gives flags 0x44 and a new
                        // length of 1000. Flags are combined into the session, so bits persist
                        // until the session restarts.
                        int flags = (int) (result >>> 32), previous = session.flags;
                        session.flags |= flags;
                        if ((flags & 0x20) != 0) session.converted++;
                        // The limit is cut only when the data may have been rewritten. Pure PASS
                        // inspection leaves the buffer length as it is.
                        if (route != DolbySession.PASS || session.stripPlus) {
                            ((Buffer) buffer.data).limit((int) result);
                        }
                        if ((flags & 0x40) != 0 && (previous & 0x40) == 0) {
                            Log.i("TZDolby", "HDR10+ input=true forwarded="
                                    + !session.stripPlus + " route=" + route);
                        }
                        // The profile summary is logged when bit 4 first appears and again when
                        // the conversion count reaches exactly 120. The profile number is taken
                        // from bits 8 and above.
                        if ((flags & 4) != 0
                                && ((previous & 4) == 0 || session.converted == 120)) {
                            Log.i("TZDolby", "P" + (flags >>> 8) + " route=" + route
                                    + " BL=" + ((flags & 1) != 0)
                                    + " EL=" + ((flags & 2) != 0)
                                    + " RPU=true FEL=" + ((flags & 0x10) != 0)
                                    + " MEL=" + ((flags & 8) != 0)
                                    + " converted=" + session.converted);
                        }
                    }
                }
                // Counts every clear buffer that reached this stage, whether or not it was
                // processed, so the 240-buffer schedule follows the actual buffer index.
                samples++;
            }
            // Every buffer, rewritten or not, is then queued to the codec.
            super.onQueueInputBuffer(buffer);
        }
    }
}
