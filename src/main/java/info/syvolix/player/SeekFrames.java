/*
 * Produces small preview bitmaps for seek positions of one video, decoding on a single shared
 * background thread and delivering results on the main thread. A request first serves the LRU
 * cache, otherwise schedules a fast keyframe decode, and then a delayed exact-frame pass that
 * replaces it in the cache. A generation counter drops stale results, and a sweep counter lets
 * stale keyframes still show while the seek keeps moving in one direction. Decoding uses a
 * software keyframe reader for 4K H.264 and otherwise the platform retriever, both reading network
 * URIs through a paged range reader.
 */
package info.syvolix.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaDataSource;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.LruCache;

import androidx.annotation.Nullable;
import androidx.media3.common.ColorInfo;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class SeekFrames {

  /**
   * Receives each preview on the main thread; frame may be null when an exact pass decodes nothing
   * and no cached image exists, and highQuality is true only for exact-frame results.
   */
  interface Result {
    void show(long positionMs, @Nullable Bitmap frame, boolean highQuality);
  }

  /**
   * Capacity counts entries, since LruCache's default sizeOf is 1 per entry.
   */
  private static final int CACHE_SIZE = 24;
  /**
   * Minimum time from a request to the start of its exact-frame pass, so fast scrubbing stays on
   * cheap keyframes.
   */
  private static final long QUALITY_DELAY_MS = 140;
  private static final int FRAME_WIDTH = 240;

  private static final int FRAME_HEIGHT = 135;
  private static final String TAG = "TZSeekPreview";
  /**
   * One thread shared by every instance, so decodes and releases run one at a time and the decoder
   * fields need no locking among themselves.
   */
  private static final ScheduledThreadPoolExecutor worker =
      new ScheduledThreadPoolExecutor(1);

  static {
    // Cancelled delayed tasks leave the queue at once instead of waiting out their delay.
    worker.setRemoveOnCancelPolicy(true);
  }

  private final Context context;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final LruCache<Long, Preview> cache = new LruCache<>(CACHE_SIZE);
  private final Uri uri;
  private final DataSource.Factory factory;
  /**
   * True only for H.264 at least 3840 wide, unrotated and not HDR; only then is the software
   * keyframe path tried.
   */
  private final boolean uhdAvc;
  private MediaMetadataRetriever decoder;
  private RangeInput input;
  private SoftwareKeyframes software;
  private boolean softwareFailed;
  private boolean unsupported;
  private long target = -1;
  private Result listener;
  /**
   * Volatile because decode compares it on the worker thread to skip tasks superseded by a newer
   * request.
   */
  private volatile int generation;
  private long requestedAt;
  private int direction;
  /**
   * Incremented whenever the seek reverses or requests stop; keyframes from older requests are
   * only shown if the sweep still matches.
   */
  private int sweep;
  private ScheduledFuture<?> pending;
  private ScheduledFuture<?> idleRelease;

  SeekFrames(Context context, Uri uri, DataSource.Factory factory, @Nullable Format format) {
    this.context = context.getApplicationContext();
    this.uri = uri;
    this.factory = factory;
    uhdAvc =
        format != null
            && MimeTypes.VIDEO_H264.equals(format.sampleMimeType)
            && format.width >= 3840
            && format.rotationDegrees == 0
            && (format.colorInfo == null || !ColorInfo.isTransferHdr(format.colorInfo));
  }

  /**
   * Long.compare yields -1, 0 or 1, so moving from 5000 to 6000 and then back to 5500 flips
   * direction from 1 to -1 and starts a new sweep. A cache hit is shown synchronously; a hit that
   * is only a keyframe still schedules the exact pass.
   */
  void request(long positionMs, Result listener) {
    int newDirection = Long.compare(positionMs, target);
    if (target >= 0 && direction != newDirection) {
      sweep++;
    }
    direction = newDirection;
    target = positionMs;
    requestedAt = SystemClock.elapsedRealtime();
    this.listener = listener;
    int expectedSweep = sweep;
    int frameGeneration = ++generation;
    if (idleRelease != null) {
      idleRelease.cancel(false);
    }
    if (pending != null) {
      pending.cancel(false);
    }
    Preview cached = cache.get(positionMs);
    if (cached != null) {
      listener.show(positionMs, cached.image, cached.exact);
      if (Log.isLoggable(TAG, Log.DEBUG)) {
        Log.d(
            TAG, "cached positionMs=" + positionMs + " latencyMs=" + (SystemClock.elapsedRealtime() - requestedAt));
      }
      if (cached.refine) {
        refine(positionMs, frameGeneration, expectedSweep);
      }
      return;
    }
    // Zero delay still routes through the worker so it runs after any decode already in progress.
    pending =
        worker.schedule(
            () -> decode(positionMs, frameGeneration, expectedSweep, false),
            0,
            TimeUnit.MILLISECONDS);
  }

  /**
   * The delay counts from the request, not from now: if 50 ms passed, the exact pass starts in 90
   * ms; after 200 ms it starts at once.
   */
  private void refine(long positionMs, int frameGeneration, int expectedSweep) {
    long elapsed = SystemClock.elapsedRealtime() - requestedAt;
    long delay = Math.max(0, QUALITY_DELAY_MS - elapsed);
    pending =
        worker.schedule(
            () -> decode(positionMs, frameGeneration, expectedSweep, true), delay, TimeUnit.MILLISECONDS);
  }

  /**
   * Runs on the worker; the generation check skips work for a request already replaced, and the
   * result is handled on the main thread where listener and cache state are updated.
   */
  private void decode(long positionMs, int frameGeneration, int expectedSweep, boolean highQuality) {
    if (generation != frameGeneration) {
      return;
    }
    Bitmap frame = read(positionMs, highQuality
        ? MediaMetadataRetriever.OPTION_CLOSEST
        : MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
    // A further exact pass is only wanted after a keyframe pass, and not once the software reader
    // is in use.
    boolean needsQualityPass = !highQuality && software == null;
    main.post(
        () -> {
          // Null after stopRequests, so results arriving after idle or close are discarded.
          if (listener == null) {
            return;
          }
          Preview cached = cache.get(positionMs);
          // A keyframe never overwrites an existing entry, so it cannot replace an exact frame for
          // the same position.
          if (frame != null && (highQuality || cached == null)) {
            cache.put(positionMs, new Preview(frame, highQuality, needsQualityPass));
          }
          if (frameGeneration == generation) {
            // A null exact result is reported only when nothing is cached, letting the listener
            // know no better frame will come.
            if (frame != null || (highQuality && cached == null)) {
              listener.show(positionMs, frame, highQuality);
            }
            if (frame != null && Log.isLoggable(TAG, Log.DEBUG)) {
              Log.d(TAG, (highQuality ? "exact" : "keyframe") + " positionMs=" + positionMs + " latencyMs="
                  + (SystemClock.elapsedRealtime() - requestedAt));
            }
            if (needsQualityPass) {
              refine(positionMs, frameGeneration, expectedSweep);
            }
          } else if (!highQuality && frame != null && expectedSweep == sweep
              && cache.get(target) == null) {
            listener.show(positionMs, frame, false);
          }
        });
  }

  @Nullable
  private Bitmap read(long positionMs, int retrieverOption) {
    if (unsupported) {
      return null;
    }
    // Any software failure or null frame releases everything and disables this path for good; the
    // platform retriever then opens afresh.
    if (uhdAvc && !softwareFailed) {
      try {
        if (software == null) {
          software = new SoftwareKeyframes();
          String scheme = uri.getScheme();
          // Network schemes go through RangeInput so the extractor reads via the media3 data
          // source factory.
          if ("http".equals(scheme) || "https".equals(scheme) || "smb".equals(scheme)) {
            input = new RangeInput(factory, uri);
            software.extractor.setDataSource(input);
          } else {
            software.extractor.setDataSource(context, uri, null);
          }
          software.configure();
        }
        Bitmap frame = software.read(positionMs);
        if (frame != null) {
          return frame;
        }
      } catch (RuntimeException | IOException ignored) {
        // Fall back to the platform retriever.
      }
      release();
      softwareFailed = true;
    }
    try {
      if (decoder == null) {
        decoder = new MediaMetadataRetriever();
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme) || "smb".equals(scheme)) {
          input = new RangeInput(factory, uri);
          decoder.setDataSource(input);
        } else {
          decoder.setDataSource(context, uri);
        }
      }
      // Time is converted from milliseconds to microseconds; API 27 and later scale inside the
      // retriever.
      if (Build.VERSION.SDK_INT >= 27) {
        return decoder.getScaledFrameAtTime(
            positionMs * 1_000L, retrieverOption, FRAME_WIDTH, FRAME_HEIGHT);
      }
      Bitmap frame = decoder.getFrameAtTime(positionMs * 1_000L, retrieverOption);
      if (frame == null) {
        return null;
      }
      // Fits inside 240x135 keeping aspect: 3840x2160 gives scale 0.0625 and 240x135, while
      // 1920x800 gives 0.125 and 240x100.
      float scale =
          Math.min(FRAME_WIDTH / (float) frame.getWidth(), FRAME_HEIGHT / (float) frame.getHeight());
      Bitmap scaled =
          Bitmap.createScaledBitmap(
              frame,
              Math.max(1, Math.round(frame.getWidth() * scale)),
              Math.max(1, Math.round(frame.getHeight() * scale)),
              true);
      if (scaled != frame) {
        frame.recycle();
      }
      return scaled;
    } catch (RuntimeException ignored) {
      release();
      unsupported = true;
      return null;
    }
  }

  /**
   * Bumping generation and sweep makes every queued or posted result fail its checks.
   */
  private void stopRequests() {
    generation++;
    sweep++;
    listener = null;
    target = -1;
    if (pending != null) {
      pending.cancel(false);
    }
    if (idleRelease != null) {
      idleRelease.cancel(false);
    }
  }

  void idle() {
    stopRequests();
    // Decoders are freed after five idle seconds; the next request cancels this.
    idleRelease = worker.schedule(this::release, 5, TimeUnit.SECONDS);
  }

  void close() {
    stopRequests();
    cache.evictAll();
    // Release runs on the worker so it cannot overlap a decode using the same objects.
    worker.execute(this::release);
  }

  /**
   * Closes each resource independently so one failure does not leak the others, and clears
   * unsupported so a later read may try the retriever again.
   */
  private void release() {
    if (software != null) {
      try {
        software.close();
      } catch (RuntimeException ignored) {
        // The references below are released regardless.
      }
    }
    software = null;
    if (decoder != null) {
      try {
        decoder.release();
      } catch (Exception ignored) {
        // The references below are released regardless.
      }
    }
    if (input != null) {
      try {
        input.close();
      } catch (IOException ignored) {
        // The references below are released regardless.
      }
    }
    decoder = null;
    input = null;
    unsupported = false;
  }

  private static final class Preview {
    final Bitmap image;
    final boolean exact;
    /**
     * Set when this image came from a keyframe pass that still wants an exact pass.
     */
    final boolean refine;

    Preview(Bitmap image, boolean exact, boolean refine) {
      this.image = image;
      this.exact = exact;
      this.refine = refine;
    }
  }

  /**
   * Serves the retriever's random reads from 64 KiB pages, keeping up to eight in an LRU, and
   * reopens the data source only when a needed page does not start where the current stream left
   * off.
   */
  private static final class RangeInput extends MediaDataSource {

    private static final int PAGE = 64 * 1024;

    private final DataSource.Factory factory;
    private final Uri uri;
    private final LruCache<Long, byte[]> pages = new LruCache<>(8);
    @Nullable private DataSource source;
    /**
     * Byte offset the open source will read next; sequential pages reuse the stream without
     * reopening.
     */
    private long cursor;
    /**
     * Total size, or -1 while unknown; it is fixed when the source reports a length or a page
     * reads short.
     */
    private long length = -1;

    RangeInput(DataSource.Factory factory, Uri uri) {
      this.factory = factory;
      this.uri = uri;
    }

    @Override
    public synchronized long getSize() throws IOException {
      if (source == null) {
        open(0);
      }
      return length;
    }

    @Override
    public synchronized int readAt(long position, byte[] buffer, int offset, int size)
        throws IOException {
      if (size == 0) {
        return 0;
      }
      if (length >= 0 && position >= length) {
        return -1;
      }
      // Rounds down to the page start: position 70000 gives start 65536 and page offset 4464.
      long start = position - (position % PAGE);
      byte[] page = pages.get(start);
      if (page == null) {
        if (source == null || cursor != start) {
          open(start);
        }
        // The last page is clipped to the known length; with unknown length a full page is tried.
        int pageSize = length < 0 ? PAGE : (int) Math.min(PAGE, length - start);
        page = new byte[pageSize];
        int read = 0;
        while (read < pageSize) {
          int result = source.read(page, read, pageSize - read);
          if (result <= 0) {
            break;
          }
          read += result;
          cursor += result;
        }
        // A short read means the stream ended, so the length becomes the bytes actually read and
        // the page is trimmed.
        if (read < pageSize) {
          length = cursor;
          page = Arrays.copyOf(page, read);
        }
        pages.put(start, page);
      }
      int pageOffset = (int) (position - start);
      int available = Math.min(size, page.length - pageOffset);
      // An offset past a trimmed final page means end of data.
      if (available <= 0) {
        return -1;
      }
      System.arraycopy(page, pageOffset, buffer, offset, available);
      return available;
    }

    @Override
    public synchronized void close() throws IOException {
      if (source != null) {
        try {
          source.close();
        } finally {
          source = null;
        }
      }
    }

    /**
     * Closes any previous stream first; an unknown length from open leaves length as it was.
     */
    private void open(long position) throws IOException {
      close();
      source = factory.createDataSource();
      long opened =
          source.open(new DataSpec.Builder().setUri(uri).setPosition(position).build());
      cursor = position;
      if (opened >= 0) {
        length = position + opened;
      }
    }
  }
}
