/*
 * Gathers the bytes of each PES packet, decodes them as LPCM when the packet finishes, and writes
 * the result as one raw audio sample stamped with the packet's start time. The track format is
 * sent only when channels, rate or bit depth change. Since these fields start at zero, the first
 * valid packet always sets it, and a later change announces a new one.
 */
package info.syvolix.player;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.ts.ElementaryStreamReader;
import androidx.media3.extractor.ts.TsPayloadReader;

import java.io.ByteArrayOutputStream;

/** Emits decoded PCM frames as a raw audio sample stream. */
final class BluRayPcmReader implements ElementaryStreamReader {

  private final String language;
  private final int roles;
  private final ByteArrayOutputStream packet = new ByteArrayOutputStream();
  private TrackOutput track;
  private String id;
  private boolean invalid;
  private long time = C.TIME_UNSET;
  private int channels, rate, bits;

  BluRayPcmReader(String language, int roles) {
    this.language = language;
    this.roles = roles;
  }

  @Override
  public void createTracks(ExtractorOutput output, TsPayloadReader.TrackIdGenerator ids) {
    // No format is set here; it waits for the first decoded packet, whose payload header carries
    // the audio parameters.
    ids.generateNewId();
    id = ids.getFormatId();
    track = output.track(ids.getTrackId(), C.TRACK_TYPE_AUDIO);
  }

  @Override
  public void seek() {
    packet.reset();
    time = C.TIME_UNSET;
    invalid = false;
  }

  @Override
  public void packetStarted(long time, int ignored) {
    packet.reset();
    this.time = time;
    invalid = false;
  }

  @Override
  public void consume(ParsableByteArray data) {
    int bytes = data.bytesLeft();
    // A packet over 64 KiB is dropped whole, yet its bytes are still skipped so the caller sees
    // them as consumed.
    if (packet.size() + bytes > 64 * 1024) {
      invalid = true;
    }
    if (!invalid) {
      packet.write(data.getData(), data.getPosition(), bytes);
    }
    data.skipBytes(bytes);
  }

  @Override
  public void packetFinished(boolean ignored) {
    if (invalid || packet.size() == 0) {
      return;
    }
    BluRayPcm pcm = BluRayPcm.decode(packet.toByteArray());
    packet.reset();
    // A packet that had no start time is decoded but discarded.
    if (pcm == null || time == C.TIME_UNSET) {
      return;
    }
    if (channels != pcm.channels || rate != pcm.rate || bits != pcm.bits) {
      channels = pcm.channels;
      rate = pcm.rate;
      bits = pcm.bits;
      track.format(
          new Format.Builder()
              .setId(id)
              .setSampleMimeType(MimeTypes.AUDIO_RAW)
              .setChannelCount(channels)
              .setSampleRate(rate)
              .setPcmEncoding(bits == 16 ? C.ENCODING_PCM_16BIT : C.ENCODING_PCM_24BIT)
              .setLanguage(language)
              .setRoleFlags(roles)
              .build());
    }
    track.sampleData(new ParsableByteArray(pcm.data), pcm.data.length);
    track.sampleMetadata(
        time, C.BUFFER_FLAG_KEY_FRAME, pcm.data.length, 0, null);
    // Cleared so a later packetFinished with no new packetStarted cannot reuse this time.
    time = C.TIME_UNSET;
  }
}
