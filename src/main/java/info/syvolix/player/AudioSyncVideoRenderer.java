/*
 * Shifts video frame timing by the audio delay held in a shared AudioSyncTiming.
 * processOutputBuffer picks the delay for each frame and hands the superclass a clock position
 * advanced by that delay rounded up to 50 ms. renderOutputBufferV21 then moves the codec release
 * time by the leftover between the rounded and the exact delay. frameDelayMs and traceFrame are
 * set in the first method and read in the second, and after every change of delay the renderer
 * logs two trace lines.
 */
package info.syvolix.player;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import java.nio.ByteBuffer;

class AudioSyncVideoRenderer extends MediaCodecVideoRenderer {
    private final AudioSyncTiming timing;
    private int frameDelayMs;
    private boolean traceFrame;
    private long clockPositionUs;
    private long framePositionUs;
    private long sampleElapsedUs;
    /**
     * Integer.MIN_VALUE is also the marker used for undelayed frames.
     */
    private int observedDelayMs = Integer.MIN_VALUE;
    private int traceCount;
    private long firstTraceUs;

    AudioSyncVideoRenderer(
            Context context,
            MediaCodecAdapter.Factory codecAdapterFactory,
            MediaCodecSelector codecSelector,
            long allowedJoiningTimeMs,
            boolean enableDecoderFallback,
            Handler handler,
            VideoRendererEventListener eventListener,
            int maxDroppedFramesToNotify,
            AudioSyncTiming timing) {
        super(
                context,
                codecAdapterFactory,
                codecSelector,
                allowedJoiningTimeMs,
                enableDecoderFallback,
                handler,
                eventListener,
                maxDroppedFramesToNotify);
        this.timing = timing;
    }

    @Override
    protected boolean processOutputBuffer(
            long positionUs,
            long elapsedRealtimeUs,
            MediaCodecAdapter codec,
            ByteBuffer buffer,
            int bufferIndex,
            int bufferFlags,
            int sampleCount,
            long presentationTimeUs,
            boolean isDecodeOnlyBuffer,
            boolean isLastBuffer,
            Format format)
            throws ExoPlaybackException {
        // Only a started renderer with audio selected is delayed; otherwise the delay is 0 and the
        // clock passes through unchanged.
        boolean delayed = getState() == STATE_STARTED && timing.audioSelected;
        frameDelayMs = delayed ? timing.delayMs : 0;
        // Undelayed frames use Integer.MIN_VALUE, so switching between a delay of 0 and no delay
        // still counts as a change and restarts tracing.
        int traceDelayMs = delayed ? frameDelayMs : Integer.MIN_VALUE;
        if (observedDelayMs != traceDelayMs) {
            observedDelayMs = traceDelayMs;
            traceCount = 0;
        }
        // Trace the first frame after a delay change and once more a second later.
        traceFrame =
                delayed
                        && (traceCount == 0
                                || (traceCount == 1
                                        && elapsedRealtimeUs - firstTraceUs >= 1000000L));
        // The clock, presentation time and elapsed time are captured here for the log line built
        // in renderOutputBufferV21.
        if (traceFrame) {
            clockPositionUs = positionUs;
            framePositionUs = presentationTimeUs;
            sampleElapsedUs = elapsedRealtimeUs;
        }
        // At position 1,000,000 us, speed 1 and a delay of 120 ms, the superclass sees 1,150,000
        // us.
        return super.processOutputBuffer(
                AudioSyncTiming.videoPositionUs(positionUs, getPlaybackSpeed(), frameDelayMs),
                elapsedRealtimeUs,
                codec,
                buffer,
                bufferIndex,
                bufferFlags,
                sampleCount,
                presentationTimeUs,
                isDecodeOnlyBuffer,
                isLastBuffer,
                format);
    }

    @Override
    protected void renderOutputBufferV21(
            MediaCodecAdapter codec, int index, long presentationTimeUs, long scheduledTimeNs) {
        long codecTimeNs = AudioSyncTiming.codecReleaseNs(scheduledTimeNs, frameDelayMs);
        if (traceFrame) {
            // The trace compares how far ahead the codec release is with how far the frame was
            // ahead of the clock, scaled by speed and reduced by the time spent since the frame
            // was sampled.
            long codecDueUs = (codecTimeNs - getClock().nanoTime()) / 1000L;
            long audioElapsedUs = getClock().elapsedRealtime() * 1000L - sampleElapsedUs;
            long videoDueUs =
                    Math.round((framePositionUs - clockPositionUs) / (double) getPlaybackSpeed())
                            - audioElapsedUs;
            if (traceCount == 0) {
                // The second trace waits until a second has passed since this one.
                firstTraceUs = sampleElapsedUs;
            }
            // The post-increment stops tracing after two lines until a delay change resets
            // traceCount.
            Log.i(
                    "TZAudioSync",
                    (traceCount++ == 0 ? "first" : "playing")
                            + " delayMs="
                            + frameDelayMs
                            + " clockUs="
                            + clockPositionUs
                            + " videoClockUs="
                            + AudioSyncTiming.videoPositionUs(
                                    clockPositionUs, getPlaybackSpeed(), frameDelayMs)
                            + " ptsUs="
                            + presentationTimeUs
                            + " scheduledNs="
                            + scheduledTimeNs
                            + " codecNs="
                            + codecTimeNs
                            + " audioMinusVideoUs="
                            + (videoDueUs - codecDueUs));
        }
        super.renderOutputBufferV21(codec, index, presentationTimeUs, codecTimeNs);
    }

}
