package info.syvolix.player;

final class ResumePolicy {
  /** The position to report, clamped to the int range; the duration when completed. */
  static int resultPosition(long positionMs, long durationMs, boolean playbackCompleted) {
    // Completion counts only with a known positive duration. Positions are clamped, e.g.
    // 5000000000 becomes 2147483647 and -1 becomes 0.
    boolean completed = playbackCompleted && durationMs > 0;
    long position = completed ? durationMs : positionMs;
    return (int)Math.min(Integer.MAX_VALUE, Math.max(0, position));
  }

  /** Whether playback may be resumed from a saved position that lies before the end. */
  static boolean canContinue(boolean opened, boolean seekable, boolean live,
                             long positionMs, long durationMs) {
    // A position equal to the duration counts as the end. An unknown duration (<= 0) allows any
    // positive position.
    return opened && seekable && !live && positionMs > 0
        && (durationMs <= 0 || positionMs < durationMs);
  }
}
