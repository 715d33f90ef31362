/*
 * Decodes and composes profile 7 HEVC video made of two layers. Each sample is split into a base
 * payload and an enhancement payload, and each payload goes to its own native decoder handle.
 * Decoded frames are kept in two maps sorted by presentation timestamp. When the earliest base
 * frame has an enhancement frame with the same timestamp, the GL compositor draws the pair onto
 * the output surface. A format that arrives mid-stream waits in deferredFormat until both layers
 * have drained, or until a position reset. Decoder handles, retained frames and the GL renderer
 * are native resources, released through clear, closeDecoders and onDisabled.
 */
package info.syvolix.player;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.VideoSize;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.BaseRenderer;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.TreeMap;

@SuppressWarnings("deprecation")
final class FelVideoRenderer extends BaseRenderer {
    static final int PREFERENCE = 4;
    private final DecoderInputBuffer input = new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL);
    private final DolbySession session;
    private final AudioSyncTiming timing;
    private final VideoRendererEventListener.EventDispatcher events;
    /**
     * Sorted by presentation timestamp, so firstKey is the earliest decoded base frame. Each value
     * owns a retained native frame that must be closed whenever it leaves the map.
     */
    private final TreeMap<Long, Frame> baseFrames = new TreeMap<>();
    /**
     * Enhancement-layer frames under the same keys and ownership rule, so a pair is found by
     * looking up the base frame's timestamp.
     */
    private final TreeMap<Long, Frame> elFrames = new TreeMap<>();
    private final FelPacket.MissingElPolicy missingEl = new FelPacket.MissingElPolicy();
    private final FelPacket.DrainWatchdog drainWatchdog = new FelPacket.DrainWatchdog();
    /**
     * FelDecoder.receive overwrites this array for every frame, so receive stores a clone with
     * each Frame. Slot 9 carries the presentation timestamp.
     */
    private final long[] scratch = new long[12];
    @Nullable private Format format;
    @Nullable private Format deferredFormat;
    @Nullable private Surface surface;
    /**
     * Zero means no decoder exists. render then does nothing, and onStreamChanged configures at
     * once instead of deferring.
     */
    private long baseHandle, enhancementHandle;
    @Nullable private FelGlRenderer gl;
    @Nullable private FelPacket pending;
    /**
     * progressSerial grows on every decode step that makes progress, and drainWatchdog reads it.
     * stalledAt is zero unless a send is being refused. decodeNs collects send and receive time
     * for the next composed-frame log.
     */
    private long pendingPts, progressSerial, lastRenderAt, stalledAt, decodeNs;
    private float playbackSpeed = 1f;
    /**
     * first records that a frame has been composed since the last reset or surface change. sentBl
     * and sentEl record which decoder has accepted the pending packet.
     */
    private boolean mayRender, first, inputEnd, endBl, endEl, drainBl, drainEl, sentBl, sentEl;
    private DecoderCounters counters;

    FelVideoRenderer(Handler handler, VideoRendererEventListener listener, DolbySession session, AudioSyncTiming timing) {
        super(C.TRACK_TYPE_VIDEO);
        this.session = session;
        this.timing = timing;
        events = new VideoRendererEventListener.EventDispatcher(handler, listener);
    }

    @Override public String getName() { return "SYVOLIX FEL compositor"; }
    /**
     * The speed divides timestamp distance into wall-clock distance: a frame 100 ms ahead at speed
     * 2 counts as 50 ms ahead.
     */
    @Override public void setPlaybackSpeed(float current, float target) { playbackSpeed = current; }
    @Override public void enableMayRenderStartOfStream() { mayRender = true; }

    @Override
    public @Capabilities int supportsFormat(Format candidate) {
        // Handled only for profile 7 in the HEVC family, without DRM init data, and only when the
        // native decoder is available.
        boolean supported = DolbySession.profile(candidate) == 7
                && DolbySession.family(candidate) == DolbyProfilePolicy.HEVC
                && candidate.drmInitData == null && FelDecoder.AVAILABLE;
        return RendererCapabilities.create(supported ? C.FORMAT_HANDLED : C.FORMAT_UNSUPPORTED_TYPE);
    }

    /**
     * Ready when a composable pair exists, or once input has ended so that render can drain the
     * remaining frames.
     */
    @Override public boolean isReady() { return (!baseFrames.isEmpty() && elFrames.containsKey(baseFrames.firstKey())) || inputEnd; }
    /**
     * A deferred format means another stream still has to be configured, so an empty renderer is
     * not ended yet.
     */
    @Override public boolean isEnded() { return deferredFormat == null && drained(); }
    /**
     * True once input ended, both decoders reported EOF and every retained frame was released.
     */
    private boolean drained() { return inputEnd && endBl && endEl && baseFrames.isEmpty() && elFrames.isEmpty(); }

    @Override
    protected void onEnabled(boolean joining, boolean mayRenderStartOfStream) {
        mayRender = mayRenderStartOfStream;
        counters = new DecoderCounters();
        events.enabled(counters);
        first = false;
        // composedCount counts per enable. It feeds session.felFrames and the log throttling in
        // render.
        composedCount = 0;
    }

    @Override
    protected void onStreamChanged(Format[] formats, long startPositionUs, long offsetUs,
            MediaSource.MediaPeriodId mediaPeriodId) throws ExoPlaybackException {
        // A later stream is not applied at once. Setting inputEnd stops reading so the current
        // decoders drain, and configure runs after the drain or on the next position reset.
        if (baseHandle == 0) configure(formats[0]);
        else { deferredFormat = formats[0]; inputEnd = true; }
    }

    /**
     * Closes the old decoders first, then joins all initialization blocks into one buffer and
     * splits it into base and enhancement configurations. Both create calls must return non-zero,
     * and any RuntimeException is reported as a decoder-init failure.
     */
    private void configure(Format next) throws ExoPlaybackException {
        closeDecoders();
        format = next;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (byte[] part : next.initializationData) out.write(part, 0, part.length);
            FelPacket packet = FelPacket.split(out.toByteArray());
            baseHandle = FelDecoder.create(packet.base);
            enhancementHandle = FelDecoder.create(packet.enhancement);
            if (baseHandle == 0 || enhancementHandle == 0) throw new IllegalStateException("FEL decoder initialization failed");
            // Clears flags and frame maps that belonged to the closed decoders, so the new pair
            // starts from empty input.
            resetState();
            session.start(next, DolbySession.PASS);
            session.felActive = true;
            session.activeDecoder = "FFmpeg HEVC BL + EL / GLES3";
            events.inputFormatChanged(next, null);
            events.decoderInitialized(session.activeDecoder, SystemClock.elapsedRealtime(), 0);
            counters.decoderInitCount++;
            events.videoSizeChanged(new VideoSize(next.width, next.height));
        } catch (RuntimeException e) {
            throw createRendererException(e, next, PlaybackException.ERROR_CODE_DECODER_INIT_FAILED);
        }
    }

    private void resetState() {
        clear(baseFrames);
        clear(elFrames);
        missingEl.reset();
        drainWatchdog.reset();
        lastRenderAt = 0;
        progressSerial = 0;
        pending = null;
        first = false;
        inputEnd = endBl = endEl = drainBl = drainEl = false;
        sentBl = sentEl = false;
        stalledAt = 0;
    }

    @Override
    protected void onPositionReset(long positionUs, boolean joining) throws ExoPlaybackException {
        // The deferred format is applied before flushing, so the flush and reset act on the new
        // decoders.
        if (deferredFormat != null) { Format next = deferredFormat; deferredFormat = null; configure(next); }
        if (baseHandle != 0) FelDecoder.flush(baseHandle);
        if (enhancementHandle != 0) FelDecoder.flush(enhancementHandle);
        resetState();
    }

    @Override
    public void handleMessage(int what, @Nullable Object message) throws ExoPlaybackException {
        if (what == MSG_SET_VIDEO_OUTPUT) {
            Surface next = message instanceof Surface ? (Surface) message : null;
            // The GL renderer is bound to its surface, so a new output closes it; render builds
            // another on the next draw. Clearing first makes the next frame report
            // renderedFirstFrame again.
            if (surface != next) {
                if (gl != null) { gl.close(); gl = null; }
                surface = next;
                first = false;
            }
        } else super.handleMessage(what, message);
    }

    /**
     * Pulls decoded frames until the map holds 12. It returns true only on EOF and false when the
     * decoder needs more input. A result of 0 means scratch holds a new frame.
     */
    private boolean receive(long handle, TreeMap<Long, Frame> frames) {
        while (frames.size() < 12) {
            long start = System.nanoTime();
            int result = FelDecoder.receive(handle, scratch);
            decodeNs += System.nanoTime() - start;
            // EOF: decoder reached end of stream; AGAIN: try again later
            if (result == FelDecoder.EOF) { progressSerial++; return true; }
            if (result == FelDecoder.AGAIN) return false;
            if (result != 0) throw new IllegalStateException("FEL receive " + result);
            progressSerial++;
            long pts = scratch[9];
            if (pts == Long.MIN_VALUE) throw new IllegalStateException("FEL frame has no presentation timestamp");
            // Frames more than 30 ms before the last reset position are skipped. For example,
            // after a reset to 1_000_000 µs, pts 960_000 is skipped and 980_000 is kept.
            boolean tooLate = pts < getLastResetPositionUs() - 30_000;
            // Base frames the missing-enhancement policy marks, and late frames, are counted as
            // skipped and never retained, so they never pair.
            if ((handle != baseHandle || !missingEl.skipBase(pts)) && !tooLate) {
                long retained = FelDecoder.retain(handle);
                if (retained == 0) throw new IllegalStateException("Cannot retain FEL frame");
                Frame old = frames.put(scratch[9], new Frame(retained, scratch.clone()));
                // A second frame with the same timestamp replaces the first, and the replaced
                // native frame is closed.
                if (old != null) FelDecoder.close(old.handle);
            } else counters.skippedOutputBufferCount++;
        }
        return false;
    }

    /**
     * Removes and closes one frame; a timestamp that is not in the map changes nothing.
     */
    private static void drop(TreeMap<Long, Frame> frames, long pts) {
        Frame frame = frames.remove(pts);
        if (frame != null) FelDecoder.close(frame.handle);
    }

    private static void clear(TreeMap<Long, Frame> frames) {
        for (Frame frame : frames.values()) FelDecoder.close(frame.handle);
        frames.clear();
    }

    /**
     * A null payload asks the decoder to drain. Both 0 and EOF count as accepted, while AGAIN
     * means the input is full and the same payload must be sent again later.
     */
    private boolean send(long handle, @Nullable byte[] payload, long pts) {
        long start = System.nanoTime();
        int result = FelDecoder.send(handle, payload, pts);
        decodeNs += System.nanoTime() - start;
        if (result == 0 || result == FelDecoder.EOF) return true;
        if (result == FelDecoder.AGAIN) return false;
        throw new IllegalStateException("FEL packet decode " + result);
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
        if (baseHandle == 0) return;
        try {
        // At most eight steps run per call, which bounds the work. Each continue moves on to the
        // next step.
        for (int step = 0; step < 8; step++) {
            if (!endBl) endBl = receive(baseHandle, baseFrames);
            if (!endEl) endEl = receive(enhancementHandle, elFrames);
            // The deferred format is applied only after both layers are fully drained, so frames
            // of the old stream are not lost.
            if (drained() && deferredFormat != null) {
                Format next = deferredFormat;
                deferredFormat = null;
                configure(next);
                continue;
            }
            // Only the earliest base frame is tried. Enhancement frames with other timestamps stay
            // in their map until their base frame is first.
            if (!baseFrames.isEmpty() && elFrames.containsKey(baseFrames.firstKey())) {
                Frame baseFrame = baseFrames.firstEntry().getValue();
                Frame elFrame = elFrames.get(baseFrames.firstKey());
                long[] info = baseFrame.info;
                long[] elInfo = elFrame.info;
                long nowMs = SystemClock.elapsedRealtime();
                // Positive values mean the frame is ahead of the position. While started, the time
                // since elapsedRealtimeUs was sampled and any audio delay are subtracted. Example:
                // pts 1_040_000 at position 1_000_000 and speed 1 gives 40_000; 5 ms since
                // sampling leaves 35_000, within the 50_000 limit, so the frame is drawn.
                double lateUs = (double) (info[9] - positionUs) / playbackSpeed;
                if (getState() == STATE_STARTED) {
                    lateUs -= Math.max(0, nowMs * 1_000 - elapsedRealtimeUs);
                    if (timing.audioSelected) lateUs -= timing.delayMs * 1_000L;
                }
                // Without a usable surface, started playback discards frames due within 50 ms so
                // decoding keeps pace. Otherwise render waits.
                if (surface == null || !surface.isValid()) {
                    if (getState() == STATE_STARTED && lateUs <= 50_000) {
                        drop(baseFrames, info[9]);
                        drop(elFrames, elInfo[9]);
                        progressSerial++;
                        counters.skippedOutputBufferCount++;
                        continue;
                    }
                    return;
                }
                // While not started, only a first frame may be drawn, and only if mayRender allows
                // it. A frame more than 50 ms early always waits.
                if ((getState() != STATE_STARTED && (first || !mayRender)) || lateUs > 50_000) return;
                // After the first frame, frames more than 150 ms late are dropped. One is still
                // drawn if 250 ms have passed since the last render, e.g. lateUs -200_000 with the
                // last draw 300 ms ago.
                boolean forceLate = first && lateUs < -150_000 && nowMs - lastRenderAt >= 250;
                if (first && lateUs < -150_000 && !forceLate) {
                    drop(baseFrames, info[9]);
                    drop(elFrames, elInfo[9]);
                    progressSerial++;
                    counters.droppedBufferCount++;
                    continue;
                }
                // Both layers must report the sample layout named in the message; any other layout
                // ends playback with an error.
                if (info[3] != 10 || elInfo[3] != 10
                        || info[4] != 1 || info[5] != 1
                        || elInfo[4] != 1 || elInfo[5] != 1)
                    throw new IllegalStateException("FEL requires planar 10-bit YUV420");
                if (info[11] != 3 || elInfo[11] != 3) throw new IllegalStateException("FEL renderer currently requires top-left chroma");
                // Composition metadata comes from the enhancement frame; without it the pair
                // cannot be drawn.
                float[] metadata = FelDecoder.metadataFloats(elFrame.handle);
                if (metadata == null) throw new IllegalStateException("FEL RPU mapping missing or unsupported");
                // The volatile probe is read once, so the null check and the call see the same
                // instance.
                FrameProbe currentProbe = frameProbe;
                if (currentProbe != null) currentProbe.frame(planes(baseFrame.handle), info, planes(elFrame.handle), elInfo, metadata);
                // Created lazily, on the first draw for the current surface.
                if (gl == null) {
                    gl = new FelGlRenderer(surface, true);
                    Log.i("TZFEL", "EGL output=" + gl.getOutputDescription() + " fallback=" + gl.getHdrFallbackReason());
                }
                long drawStart = System.nanoTime();
                gl.draw(planes(baseFrame.handle), (int) info[0], (int) info[1], strides(info),
                        planes(elFrame.handle), (int) elInfo[0], (int) elInfo[1], strides(elInfo), metadata);
                session.felOutput = gl.getOutputDescription();
                session.flags |= 0x17;
                session.felFrames = ++composedCount;
                // Subtracting the stream offset turns the renderer timestamp into a position
                // within the stream.
                session.felPositionUs = info[9] - getStreamOffsetUs();
                if (!first) { first = true; events.renderedFirstFrame(surface); Log.i("TZFEL", "first composed frame pts=" + info[9] + " BL=" + info[0] + "x" + info[1] + " EL=" + elInfo[0] + "x" + elInfo[1] + " output=" + session.felOutput); }
                // Logs the first eight composed frames, then every 24th.
                if (composedCount <= 8 || composedCount % 24 == 0)
                    Log.i("TZFEL", "composed=" + composedCount + " pts=" + session.felPositionUs
                            + " dropped=" + counters.droppedBufferCount
                            + " forcedLate=" + forceLate
                            + " decodeMs=" + (decodeNs / 1_000_000)
                            + " drawMs=" + ((System.nanoTime() - drawStart) / 1_000_000));
                decodeNs = 0;
                counters.renderedOutputBufferCount++;
                // Both frames are released after drawing. Returning right after means at most one
                // pair is composed per render call.
                drop(baseFrames, info[9]);
                drop(elFrames, elInfo[9]);
                progressSerial++;
                lastRenderAt = SystemClock.elapsedRealtime();
                stalledAt = 0;
                return;
            }
            if (!inputEnd) {
                // A new sample is read only after both decoders accepted the previous one. A
                // partly accepted packet is resent on later steps.
                if (pending == null) {
                    input.clear();
                    FormatHolder holder = getFormatHolder();
                    int read = readSource(holder, input, 0);
                    if (read == C.RESULT_NOTHING_READ) return;
                    if (read == C.RESULT_FORMAT_READ) {
                        // A changed format in the stream is deferred just as in onStreamChanged;
                        // an equal format is ignored.
                        if (!holder.format.equals(format)) { deferredFormat = holder.format; inputEnd = true; }
                        continue;
                    }
                    if (input.isEndOfStream()) { inputEnd = true; continue; }
                    if (input.isEncrypted()) throw new IllegalStateException("Encrypted FEL is unsupported");
                    input.flip();
                    byte[] sample = new byte[input.data.remaining()];
                    input.data.get(sample);
                    pending = FelPacket.split(sample);
                    pendingPts = input.timeUs;
                    // accept returns how many samples in a row lacked an enhancement picture. The
                    // base payload is still sent, because later base frames may reference it.
                    int missing = missingEl.accept(pending, pendingPts);
                    if (missing > 0) Log.w("TZFEL", "source BL picture has no EL VCL; skipping composed frame pts="
                            + (pendingPts - getStreamOffsetUs()) + " consecutive=" + missing + " (BL still decoded for references)");
                    // An empty layer payload counts as already sent.
                    sentBl = pending.base.length == 0;
                    sentEl = pending.enhancement.length == 0;
                    counters.queuedInputBufferCount++;
                }
                if (!sentBl) sentBl = send(baseHandle, pending.base, pendingPts);
                if (!sentEl) sentEl = send(enhancementHandle, pending.enhancement, pendingPts);
                // If one decoder refuses input, its first refusal time is recorded. If it keeps
                // refusing for more than 3 seconds, playback fails with the queued timestamps.
                if (!sentBl || !sentEl) {
                    if (stalledAt == 0) stalledAt = SystemClock.elapsedRealtime();
                    else if (SystemClock.elapsedRealtime() - stalledAt > 3_000)
                        throw new IllegalStateException("FEL layer decoder stalled BL=" + baseFrames.keySet()
                                + " EL=" + elFrames.keySet() + " pending=" + pendingPts
                                + " sent=" + sentBl + "," + sentEl);
                    return;
                }
                pending = null;
                stalledAt = 0;
                continue;
            }
            // After input ends, each decoder gets one null send, retried until accepted, to start
            // its drain.
            if (!drainBl) {
                drainBl = send(baseHandle, null, 0);
                if (drainBl) progressSerial++;
            }
            if (!drainEl) {
                drainEl = send(enhancementHandle, null, 0);
                if (drainEl) progressSerial++;
            }
            // Both layers reached EOF but frames remain, so some timestamps never found a partner.
            if (endBl && endEl && !drained())
                throw new IllegalStateException("FEL unmatched presentation timestamps at end of stream");
            if ((endBl && baseFrames.isEmpty() && !elFrames.isEmpty()) || (endEl && elFrames.isEmpty() && !baseFrames.isEmpty()))
                throw new IllegalStateException("FEL layer ended without matching frame");
            // The watchdog gets the current time and progress serial, and reports when the serial
            // stops advancing during the drain.
            if (!drained() && drainWatchdog.stalled(SystemClock.elapsedRealtime(), progressSerial))
                throw new IllegalStateException("FEL EOS drain stalled with unmatched frames BL="
                        + baseFrames.keySet() + " EL=" + elFrames.keySet());
            return;
   }
        } catch (RuntimeException e) {
            // Every runtime failure during rendering becomes a decoding-failed renderer exception.
            throw createRendererException(e, format, PlaybackException.ERROR_CODE_DECODING_FAILED);
        }
    }

    /**
     * When set, this probe receives the planes, info and metadata of each pair just before it is
     * drawn.
     */
    static volatile FrameProbe frameProbe;
    private int composedCount;

    private static ByteBuffer[] planes(long handle) {
        return new ByteBuffer[] {
                FelDecoder.plane(handle, 0), FelDecoder.plane(handle, 1), FelDecoder.plane(handle, 2)
        };
    }

    /**
     * Plane strides are read from info slots 6 to 8.
     */
    private static int[] strides(long[] info) {
        return new int[] { (int) info[6], (int) info[7], (int) info[8] };
    }

    /**
     * Retained frames are closed before the decoders that produced them. Handles are then zeroed
     * so later calls skip them.
     */
    private void closeDecoders() {
        clear(baseFrames);
        clear(elFrames);
        if (baseHandle != 0) FelDecoder.close(baseHandle);
        if (enhancementHandle != 0) FelDecoder.close(enhancementHandle);
        baseHandle = enhancementHandle = 0;
    }

    /**
     * Also discards any deferred format and marks FEL inactive in the session. counters is null if
     * the renderer was never enabled.
     */
    @Override protected void onDisabled() {
        closeDecoders();
        if (gl != null) { gl.close(); gl = null; }
        deferredFormat = null;
        session.felActive = false;
        if (counters != null) {
            counters.decoderReleaseCount++;
            events.disabled(counters);
        }
        resetState();
    }

    interface FrameProbe {
        void frame(ByteBuffer[] base, long[] baseInfo, ByteBuffer[] el, long[] elInfo,
                float[] metadata);
    }

    /**
     * Pairs a retained native frame with its own copy of the decoder's info array.
     */
    private static final class Frame {
        final long handle;
        final long[] info;
        Frame(long handle, long[] info) { this.handle = handle; this.info = info; }
    }
}
