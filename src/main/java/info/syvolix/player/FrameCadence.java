/*
 * Estimates frame rate from successive presentation timestamps. It returns 0 until 60 steady
 * intervals collect, then returns their average and starts again; an interval outside 4–125 ms, or
 * more than 1.6 ms off the running mean, restarts.
 */
package info.syvolix.player;

final class FrameCadence {
    private long previousUs = Long.MIN_VALUE;
    private long intervalStartUs;
    private int intervals;

    float add(long presentationTimeUs) {
        long deltaUs = previousUs == Long.MIN_VALUE ? 0 : presentationTimeUs - previousUs;
        if (deltaUs < 4_000 || deltaUs > 125_000
                || (intervals > 0
                && Math.abs(deltaUs - (double) (previousUs - intervalStartUs) / intervals) > 1_600
        )) {
            previousUs = presentationTimeUs;
            intervalStartUs = presentationTimeUs;
            intervals = 0;
            return 0;
        }
        previousUs = presentationTimeUs;
        if (++intervals < 60) return 0;
        // For example, 60 intervals spanning 2_502_500 µs give about 23.98 fps.
        float fps = (float) (intervals * 1_000_000d / (presentationTimeUs - intervalStartUs));
        intervalStartUs = presentationTimeUs;
        intervals = 0;
        return fps;
    }
}
