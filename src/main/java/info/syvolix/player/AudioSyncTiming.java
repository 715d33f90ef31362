/*
 * Holds an audio delay, clamped to plus or minus LIMIT_MS and shared through volatile fields, and
 * turns it into a shifted video clock position and a codec release time.
 */
package info.syvolix.player;

final class AudioSyncTiming {
    static final int LIMIT_MS = 2000;

    volatile int delayMs;
    volatile boolean audioSelected;

    AudioSyncTiming(int delayMs) {
        this.delayMs = bounded(delayMs);
    }

    static int bounded(int delayMs) {
        return Math.max(-LIMIT_MS, Math.min(LIMIT_MS, delayMs));
    }

    // Rounds the delay up to a multiple of 50 ms.
    private static int schedulerDelayMs(int delayMs) {
        // A delay of 120 gives 150, and -120 gives -100.
        return -Math.floorDiv(-delayMs, 50) * 50;
    }

    static long videoPositionUs(long clockUs, float speed, int delayMs) {
        return clockUs + Math.round(schedulerDelayMs(delayMs) * 1000.0 * speed);
    }

    /**
     * With a delay of 120 the release moves 30,000,000 ns later, the gap between the rounded and
     * the exact delay.
     */
    static long codecReleaseNs(long schedulerNs, int delayMs) {
        return schedulerNs
                + (schedulerDelayMs(delayMs) - delayMs) * 1000000L;
    }
}
