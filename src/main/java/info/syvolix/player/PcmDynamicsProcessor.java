/*
 * Converts 16-bit PCM to doubles one frame at a time, passes each frame through a PcmDynamics
 * instance, and writes it back as clamped 16-bit samples. onFlush rebuilds the frame array and the
 * PcmDynamics from the current format and a center-channel index, and onReset drops them. The
 * processed flag and centerIndex are volatile so other threads can read them.
 */
package info.syvolix.player;

import androidx.media3.common.C;
import androidx.media3.common.audio.BaseAudioProcessor;
import androidx.media3.common.util.Util;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class PcmDynamicsProcessor extends BaseAudioProcessor {
 private final int mode, centerDb, volume;
 private PcmDynamics dynamics;
 private double[] frame;
 volatile boolean processed;
 /**
  * -1 means no center channel was found, or no format is configured.
  */
 volatile int centerIndex = -1;

 PcmDynamicsProcessor(int mode, int centerDb, int volume) {
  this.mode = mode;
  this.centerDb = centerDb;
  this.volume = volume;
 }

 @Override protected AudioFormat onConfigure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException {
  // Any encoding other than 16-bit PCM is rejected with an exception instead of being passed
  // through.
  if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT || inputAudioFormat.channelCount < 1 || inputAudioFormat.sampleRate < 1)
   throw new UnhandledAudioFormatException(inputAudioFormat);
  return inputAudioFormat;
 }

 @Override protected void onFlush() {
  processed = false;
  if (inputAudioFormat == AudioFormat.NOT_SET) {
   frame = null;
   dynamics = null;
   return;
  }
  int channels = inputAudioFormat.channelCount;
  // For six channels the mask is the 5.1 layout 0xFC: six bits are set, 0x10 is present, and 0x0F
  // keeps two bits, so centerIndex becomes 2. Stereo's 0x0C lacks 0x10 and gives -1.
  int layout = Util.getAudioTrackChannelConfig(channels);
  if (channels == 10) layout = 0x000B40FC;
  // The center channel index is the number of front/side positions below it in the channel mask.
  centerIndex = Integer.bitCount(layout) == channels && (layout & 0x10) != 0 ? Integer.bitCount(layout & 0x0f) : -1;
  // The array is sized once per flush and reused for every frame, so queueInput depends on onFlush
  // having run.
  frame = new double[channels];
  dynamics = new PcmDynamics(inputAudioFormat.sampleRate, mode, centerIndex, centerDb, volume);
 }

 @Override public void queueInput(ByteBuffer input) {
  int sampleBytes = frame.length * 2;
  // Only whole frames are converted, and bytes of a trailing partial frame stay unread in input.
  int frames = input.remaining() / sampleBytes;
  ByteBuffer output = replaceOutputBuffer(frames * sampleBytes).order(ByteOrder.nativeOrder());
  input.order(ByteOrder.nativeOrder());
  for (int i = 0; i < frames; i++) {
   for (int channel = 0; channel < frame.length; channel++) frame[channel] = input.getShort() / 32768.0;
   // Whatever frame holds after this call is what gets written, so the dynamics stage works in
   // place.
   dynamics.frame(frame);
   // Dividing by 32768 maps samples into [-1, 1). Here 1.0 becomes 32768 and is clamped to 32767.
   for (double sample : frame)
    output.putShort((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(sample * 32768.0))));
  }
  ((Buffer) output).flip();
  processed |= frames > 0;
 }

 @Override protected void onReset() {
  dynamics = null;
  frame = null;
  processed = false;
  centerIndex = -1;
 }
}
