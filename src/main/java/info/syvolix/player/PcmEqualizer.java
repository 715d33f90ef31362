/*
 * Applies one peaking filter per non-zero band level, then a linear gain, to raw 16-bit sample
 * values. The constructor turns each requested level into a Band, skipping zero levels and listing
 * frequencies too high for the sample rate in unavailable. sample chains every kept band over one
 * value of a given channel and clamps the result back to a short.
 */
package info.syvolix.player;

import java.util.ArrayList;

final class PcmEqualizer {
 static final int[] HZ = {80, 250, 1000, 4000, 12000};
 private final Band[] bands;
 private final double volume;
 final String unavailable;

 PcmEqualizer(int sampleRate, int channels, int[] levels, int gain) {
  // Gain is in decibels: 6 gives about 1.995, and 0 gives exactly 1.
  volume = Math.pow(10.0, gain / 20.0);
  ArrayList<Band> bands = new ArrayList<>();
  StringBuilder skipped = new StringBuilder();
  // levels is read at every index of HZ, so it needs at least five entries.
  for (int i = 0; i < HZ.length; i++) {
   if (levels[i] == 0) continue;
   // Bands at or above the Nyquist frequency cannot be filtered.
   if (HZ[i] >= sampleRate / 2.0) {
    // At a 22050 Hz rate the limit is 11025, so a non-zero 12000 band ends up here.
    if (skipped.length() != 0) skipped.append(", ");
    skipped.append(HZ[i]).append("");
    continue;
   }
   bands.add(new Band(HZ[i], levels[i], sampleRate, channels));
  }
  this.bands = bands.toArray(new Band[0]);
  this.unavailable = skipped.toString();
 }

 short sample(short input, int channel) {
  double value = input;
  for (Band band : bands) value = band.filter(value, channel);
  // volume is applied after all the bands, then the value is rounded and clamped, so 40000.0 comes
  // out as 32767.
  return (short)Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value * volume)));
 }

 // Peaking biquad filter with per-channel state.
 private static final class Band {
  final double b0, b1, b2, a1, a2;
  final double[] z1, z2;

  Band(int hz, int db, int sampleRate, int channels) {
   // Dividing the level by 40 gives the square root of the linear gain. +6 dB yields about 1.413
   // here, and the peak at the band frequency reaches about 1.995.
   double amplitude = Math.pow(10.0, db / 40.0);
   double w = 2 * Math.PI * hz / sampleRate;
   // The divisor 1.7 sets how wide each peak is.
   double alpha = Math.sin(w) / 1.7;
   double a0 = 1 + alpha / amplitude;
   b0 = (1 + alpha * amplitude) / a0;
   b1 = (-2 * Math.cos(w)) / a0;
   b2 = (1 - alpha * amplitude) / a0;
   // For this filter shape the first feedforward and feedback coefficients are equal.
   a1 = b1;
   a2 = (1 - alpha / amplitude) / a0;
   z1 = new double[channels];
   z2 = new double[channels];
  }

  double filter(double input, int channel) {
   // Each channel keeps its own two delay values, so interleaved channels never share filter
   // state.
   double output = b0 * input + z1[channel];
   z1[channel] = b1 * input - a1 * output + z2[channel];
   z2[channel] = b2 * input - a2 * output;
   return output;
  }
 }
}
