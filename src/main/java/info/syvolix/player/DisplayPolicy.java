/*
 * Chooses a display mode in two steps: first a target resolution, then the refresh rate among
 * modes with that resolution, preferring ones that fit the video frame rate and otherwise staying
 * near the current rate.
 */
package info.syvolix.player;

final class DisplayPolicy {

  /**
   * Outside "auto" with a known size, a named resolution or "original" (the video size) is used
   * only if some mode has it; otherwise the current resolution stays.
   */
  static Mode choose(Mode[] modes, Mode current, String mode, int videoWidth, int videoHeight,
      float frameRate, int matching) {
    var resolution = current.resolution();
    if ("auto".equals(mode) && videoWidth > 0 && videoHeight > 0) {
      double best = Double.POSITIVE_INFINITY;
      Mode selected = null;
      for (var candidate : modes) {
        double scale = Math.max(videoWidth / (double) candidate.width,
            videoHeight / (double) candidate.height);
        // Modes smaller than the video score 100 plus scale, so any mode that fits wins, and
        // 1/scale favours the smallest fitting one: for 1920x1080 video, 1920x1080 scores 1,
        // 3840x2160 scores 2, 1280x720 scores 101.5.
        double penalty = scale > 1 ? 100 + scale : 1 / scale;
        if (penalty < best) {
          best = penalty;
          selected = candidate;
        }
      }
      if (selected != null) resolution = selected.resolution();
    } else {
      if ("original".equals(mode)) mode = videoWidth + "x" + videoHeight;
      for (var candidate : modes) if (mode.equals(candidate.resolution())) resolution = mode;
    }
    Mode selected = current;
    double best = Double.POSITIVE_INFINITY;
    for (var candidate : modes) {
      if (!resolution.equals(candidate.resolution())) continue;
      // Without a frame-rate fit, the score is 1000 plus the distance from the current rate.
      double score = 1000 + Math.abs(candidate.hz - current.hz);
      if (matching > 0 && frameRate >= 1 && frameRate <= 240) {
        // Matching 1 accepts only multiplier 1; matching 2 allows multiples. At 23.976 fps, 119.88
        // Hz gives multiplier 5 and near-zero difference, scoring about 0.05; 120 Hz differs by
        // 0.024, inside the 0.036 limit but over 0.0096, so it scores about 101.
        int multiplier = Math.round(candidate.hz / frameRate);
        double difference = Math.abs(candidate.hz / multiplier - frameRate);
        if (multiplier >= 1 && (matching == 2 || multiplier == 1)
            && difference <= 0.0015 * frameRate) {
          score = (difference <= frameRate * 0.0004 ? 0 : 100)
              + (candidate.id == current.id ? 0 : 1) + multiplier * 0.01 + difference;
        }
      }
      // Ties go to the current mode.
      if (score < best || score == best && candidate.id == current.id) {
        selected = candidate;
        best = score;
      }
    }
    return selected;
  }

  static final class Mode {
    final int id, width, height;
    final float hz;

    Mode(int id, int width, int height, float hz) {
      this.id = id;
      this.width = width;
      this.height = height;
      this.hz = hz;
    }

    String resolution() {
      return width + "x" + height;
    }
  }
}
