/*
 * Passes PES payload bytes to a PgsAssembly along with the latest known timestamp. Each display
 * set the assembly reports is written as one key-frame sample on a PGS text track, whose format is
 * set as soon as tracks are created.
 */
package info.syvolix.player;

import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.ts.ElementaryStreamReader;
import androidx.media3.extractor.ts.TsPayloadReader;

/** Extracts complete PGS display sets as a subtitle track. */
final class BluRayPgsReader implements ElementaryStreamReader {

  private final String language;
  private final PgsAssembly assembly = new PgsAssembly(new PgsAssembly.Output() {
    @Override
    public void sample(long time, byte[] displaySet) {
      // A display set that arrives before createTracks, or with no timestamp yet, is dropped.
      if (track != null && time != C.TIME_UNSET) {
        track.sampleData(new ParsableByteArray(displaySet), displaySet.length);
        track.sampleMetadata(
            time, C.BUFFER_FLAG_KEY_FRAME, displaySet.length, 0, null);
      }
    }

    @Override
    public void unsupportedCrop() {
      Log.w("BluRayPGS",
          "Cropped PGS composition unsupported; clearing caption");
    }
  });
  private TrackOutput track;
  private long time = C.TIME_UNSET;

  BluRayPgsReader(String language) {
    this.language = language;
  }

  @Override
  public void createTracks(ExtractorOutput output, TsPayloadReader.TrackIdGenerator ids) {
    ids.generateNewId();
    track = output.track(ids.getTrackId(), C.TRACK_TYPE_TEXT);
    track.format(
        new Format.Builder()
            .setId(ids.getFormatId())
            .setSampleMimeType(MimeTypes.APPLICATION_PGS)
            .setLanguage(language)
            .build());
  }

  @Override
  public void seek() {
    // Clears partial data so bytes from before the seek are not joined with bytes after it.
    assembly.reset();
    time = C.TIME_UNSET;
  }

  @Override
  public void packetStarted(long time, int ignored) {
    // A packet with no time keeps the last known one, so its bytes are still stamped.
    if (time != C.TIME_UNSET) {
      this.time = time;
    }
  }

  @Override
  public void consume(ParsableByteArray data) {
    int bytes = data.bytesLeft();
    assembly.accept(data.getData(), data.getPosition(), bytes, time);
    data.skipBytes(bytes);
  }

  @Override
  public void packetFinished(boolean ignored) {
  }
}
