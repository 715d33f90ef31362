/*
 * Applies per-frame dynamics to one multichannel sample frame: an optional dialog-channel boost, a
 * peak envelope with 5 ms attack and 250 ms release, compression with makeup gain in modes 1 and
 * 2, a 0.98 peak limiter, and a volume scale. envelope and limiter carry over between calls, so
 * frames must arrive in order from a single stream.
 */
package info.syvolix.player;

final class PcmDynamics {
  private final int mode, center;
  private final double centerGain, volume, attack, release, threshold, ratio;
  private final double makeup;
  private double envelope, limiter = 1;

  /**
   * drc is clamped to 0–2, gain to 0–12 dB (e.g. 6 dB ≈ 1.995×), and volume from 0–100 to 0–1. An
   * out-of-range dialog index turns the boost off.
   */
  PcmDynamics(int sampleRate, int drc, int dialog, int gain, int volume) {
    mode = Math.max(0, Math.min(2, drc));
    center = dialog;
    centerGain = Math.pow(10, Math.max(0, Math.min(12, gain)) / 20.0);
    this.volume = Math.max(0, Math.min(100, volume)) / 100.0;
    attack = Math.exp(-1 / (Math.max(1, sampleRate) * 0.005));
    release = Math.exp(-1 / (Math.max(1, sampleRate) * 0.250));
    // Mode 2 uses a −24 dB threshold (≈0.063), ratio 6 and +8 dB makeup. Modes 0 and 1 use −18 dB
    // (≈0.126), ratio 3 and +4 dB, though mode 0 ignores them all.
    threshold = Math.pow(10, (mode == 2 ? -24 : -18) / 20.0);
    ratio = mode == 2 ? 6 : 3;
    makeup = Math.pow(10, (mode == 2 ? 8 : 4) / 20.0);
  }

  void frame(double[] channels) {
    // The boost is applied before the peak is measured, so it counts toward compression and
    // limiting.
    if (center >= 0 && center < channels.length) channels[center] *= centerGain;
    double peak = 0;
    for (double sample : channels) peak = Math.max(peak, Math.abs(sample));
    double coefficient = peak > envelope ? attack : release;
    envelope = coefficient * envelope + (1 - coefficient) * peak;
    // Example, mode 1: envelope 0.5 over threshold 0.126 gives (3.97)^(−2/3) ≈ 0.40, times makeup
    // 1.585 ≈ 0.63.
    double desired = mode == 0 ? 1 : makeup * (envelope > threshold
        ? Math.pow(envelope / threshold, 1 / ratio - 1) : 1);
    // The limiter drops at once to keep the peak under 0.98 and recovers at the release rate.
    double target = peak * desired > .98 ? .98 / (peak * desired) : 1;
    limiter = target < limiter ? target : release * limiter
        + (1 - release) * target;
    for (int channel = 0; channel < channels.length; channel++)
      channels[channel] *= limiter * desired * volume;
  }
}
