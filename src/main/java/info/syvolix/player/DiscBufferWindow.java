package info.syvolix.player;

/**
 * Blu-ray buffer sizing; every value is clamped to a fixed window.
 */
final class DiscBufferWindow {

    static int startupMs(int configuredMs) {
        // 45% of the setting, between 0 and 4500 ms; 6000 gives 2700.
        return Math.max(0, Math.min(4_500, configuredMs * 45 / 100));
    }

    static int milliseconds(long bytes, long elapsedMs, int bitrateBps) {
        if (bytes > 0L && elapsedMs > 0L && bitrateBps > 0) {
            return (int) Math.max(1_000.0, Math.min(10_000.0,
                    bitrateBps * 0.75 * elapsedMs / bytes));
        }
        return 0;
    }
}
