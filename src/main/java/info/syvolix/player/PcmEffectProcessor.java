/*
 * Runs 16-bit PCM through a PcmEqualizer built from the band levels and gain given at
 * construction, sample by sample and channel by channel. Returning NOT_SET from onConfigure for
 * any other format leaves the processor inactive, so such audio passes by unchanged. onFlush
 * builds a fresh equalizer and records which bands it could not apply. queueInput logs once, the
 * first time it produces output after each flush.
 */
package info.syvolix.player;

import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

final class PcmEffectProcessor extends BaseAudioProcessor {
 private final int gain;
 private final int[] levels;
 private PcmEqualizer equalizer;
 volatile boolean processed;
 volatile boolean unsupported;
 volatile String skipped = "";

 PcmEffectProcessor(int[] levels, int gain) {
  this.levels = levels.clone();
  this.gain = gain;
 }

 @Override protected AudioFormat onConfigure(AudioFormat inputFormat) {
  unsupported = inputFormat.encoding != C.ENCODING_PCM_16BIT || inputFormat.channelCount < 1 || inputFormat.sampleRate < 1;
  return unsupported ? AudioFormat.NOT_SET : inputFormat;
 }

 @Override protected void onFlush() {
  processed = false;
  equalizer = outputAudioFormat == AudioFormat.NOT_SET
      ? null
      : new PcmEqualizer(inputAudioFormat.sampleRate, inputAudioFormat.channelCount, levels, gain);
  // Holds the band frequencies the equalizer left out. It is empty when none were skipped or when
  // no equalizer exists.
  skipped = equalizer == null ? "" : equalizer.unavailable;
 }

 @Override public void queueInput(ByteBuffer input) {
  if (!input.hasRemaining()) return;
  // The output buffer matches the input size because each 16-bit sample maps to exactly one output
  // sample.
  ByteBuffer output = replaceOutputBuffer(input.remaining());
  input.order(ByteOrder.nativeOrder());
  int channels = inputAudioFormat.channelCount;
  // Whole frames are handled together so the channel index passed to the equalizer stays aligned,
  // and a partial trailing frame is left in input.
  while (input.remaining() >= channels * 2) {
   for (int channel = 0; channel < channels; channel++)
    output.putShort(equalizer.sample(input.getShort(), channel));
  }
  ((Buffer) output).flip();
  if (!processed && output.hasRemaining()) {
   processed = true;
   Log.i("TZPlayer", "PCM effects processing " + channels + "" + inputAudioFormat.sampleRate
       + "Hz gain=" + gain + "" + Arrays.toString(levels) + " skipped=" + skipped);
  }
 }

 @Override protected void onReset() {
  equalizer = null;
  processed = false;
 }
}
