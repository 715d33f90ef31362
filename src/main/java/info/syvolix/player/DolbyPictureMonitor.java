/*
 * Runs on the main looper during profile 7 playback converted to route TO_81, polling the rendered
 * picture through PixelCopy into a 32x18 bitmap. After three black frames close together, it may
 * probe the file in the background for an independent reference. It then switches the session to
 * the original stream by setting retry to 3 and restarts playback just before the first black
 * frame. In the trial it checks the frames at the same three times. Two lit checkpoints confirm
 * the picture; otherwise it sets retry to 1 and restarts converted playback. Every callback checks
 * closed and done, so close() stops all further work.
 */
package info.syvolix.player;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.PixelCopy;
import android.view.SurfaceView;

import androidx.media3.exoplayer.ExoPlayer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class DolbyPictureMonitor {
private static final String TAG = "TZDolby";
/**
 * One static thread serialises reference probes from all monitors.
 */
private static final ExecutorService PROBES = Executors.newSingleThreadExecutor();

private final Main main;
private final DolbySession session;
private final ExoPlayer player;
private final SurfaceView view;
private final Uri media;
private final Handler ui = new Handler(Looper.getMainLooper());
private final long[] blackPts = new long[3];
private final boolean[] comparedPts = new boolean[3];
private boolean active;
private boolean closed;
private boolean comparing;
private boolean tried;
private boolean done;
private int blacks;
private int visible;
private int attempts;
private long lastPts = -1;
private long originalResumeAt;
/**
 * Microseconds; read on the main thread and in PixelCopy callbacks, reset to -1 when a trial
 * starts, and -1 means no frame time yet.
 */
volatile long renderedUs = -1;

private final Runnable tick = this::sample;
private final Runnable referenceTimeout = () -> beginTrial(false);
private final Runnable trialTimeout = () -> finishTrial(false);

DolbyPictureMonitor(Main main, DolbySession session, ExoPlayer player, SurfaceView view) {
  this.main = main;
  this.session = session;
  this.player = player;
  this.view = view;
  media = Uri.parse(main.url);
}

void start() {
  // Only a passthrough session on a capable screen with decoders, routed to TO_81, with an
  // unencrypted profile 7 source, starts sampling; the first poll comes after 900 ms.
  if (!active && !closed && session != null && session.preference == DolbySession.PASS && session.screen && !session.decoders.isEmpty() && session.route == DolbySession.TO_81 && session.source != null && session.source.drmInitData == null && DolbySession.profile(session.source) == 7) {
    active = true;
    next(900);
  }
}

void close() {
  closed = true;
  ui.removeCallbacks(tick);
  ui.removeCallbacks(referenceTimeout);
  ui.removeCallbacks(trialTimeout);
}

private void next(long delay) {
  if (!closed && !done) ui.postDelayed(tick, delay);
}

private void sample() {
  if (closed || comparing || done || !active) return;
  // Original mode means a trial is running; converted mode means no trial has started and the
  // route is still TO_81.
  boolean original = tried && session.retry == 3;
  boolean converted = !tried && session.route == DolbySession.TO_81;
  if (!original && !converted) return;
  long currentUs = renderedUs;
  // Skips when paused, when no new frame time exists or it equals the last sampled one, when the
  // view or surface is unusable, or, in converted mode, when session flag 0x10 is clear.
  if (!player.isPlaying() || currentUs < 0 || currentUs == lastPts || !view.isShown() || !view.getHolder().getSurface().isValid() || !original && (session.flags & 0x10) == 0) {
    // In converted mode a pause breaks the black run.
    if (!original && !player.isPlaying()) blacks = 0;
    next(original ? 90 : 760);
    return;
  }
  if (original && (session.route != DolbySession.PASS || session.activeDecoder == null)) {
    next(90);
    return;
  }
  long pts = currentUs / 1000L;
  // Index of the nearest black time not yet compared and at most 300 ms away, or -1.
  int checkpoint = original ? nearestCheckpoint(blackPts, comparedPts, pts) : -1;
  if (original && checkpoint < 0) {
    // Once playback is more than 400 ms past the last checkpoint and the player position agrees
    // within 500 ms, the remaining checkpoints were missed and the trial ends unconfirmed.
    if (pts > blackPts[2] + 400 && Math.abs(player.getCurrentPosition() - pts) < 500) finishTrial(false); else next(80);
    return;
  }
  lastPts = currentUs;
  Bitmap bitmap = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888);
  try {
    PixelCopy.request(view, bitmap, result -> {
      long currentPts = renderedUs / 1000L;
      // A capture counts only if the rendered time is still within 250 ms of the requested one, so
      // a late copy is not mistaken for that frame.
      boolean fresh = result == PixelCopy.SUCCESS && !closed && player.isPlaying() && Math.abs(currentPts - pts) < 250;
      int level = fresh ? brightness(bitmap) : -1;
      // The first two successful captures also log diagnostic statistics and a window capture.
      if (!closed && attempts < 2 && result == PixelCopy.SUCCESS) {
        Log.d(TAG, "Surface details " + statistics(bitmap) + " valid=" + fresh
          + " ptsDelta=" + (currentPts - pts));
        sampleWindow();
      }
      bitmap.recycle();
      if (closed || done) return;
      // attempts grows on every callback that gets this far, so converted mode logs only its first
      // five results.
      if (attempts++ < 5 || original) Log.d(TAG, "PixelCopy result=" + result + " brightness=" + level + " ptsMs=" + pts + " original=" + original);
      if (original) {
        // Only a fresh capture within 300 ms of its checkpoint marks that checkpoint as compared.
        if (level >= 0 && Math.abs(currentPts - blackPts[checkpoint]) <= 300) {
          comparedPts[checkpoint] = true;
          if (level == 1) visible++;
        }
        // Two lit checkpoints confirm the picture; three compared with fewer lit end the trial
        // unconfirmed.
        if (visible >= 2) finishTrial(true); else if (comparedPts[0] && comparedPts[1] && comparedPts[2]) finishTrial(false); else next(80);
      } else {
        if (level == 0) {
          // Blacks must lie 350 to 2000 ms apart; for example, blacks at 1000 and 1500 continue
          // the run, but a third at 4000 resets it and becomes the first entry.
          if (blacks > 0 && (pts - blackPts[blacks - 1] < 350 || pts - blackPts[blacks - 1] > 2000)) blacks = 0;
          // blacks never exceeds 3, because reaching 3 calls compareReference, and every way back
          // to sampling resets blacks to 0.
          blackPts[blacks++] = pts;
          if (blacks == 3) compareReference(); else next(760);
        } else { blacks = 0; next(760); }
      }
    }, ui);
  } catch (IllegalArgumentException ignored) {
    // Reached when PixelCopy rejects the request; the run restarts and polling slows.
    bitmap.recycle();
    blacks = 0;
    next(original ? 100 : 1000);
  }
}

private void sampleWindow() {
  int[] location = new int[2];
  view.getLocationInWindow(location);
  int width = view.getWidth();
  int height = view.getHeight();
  if (width < 8 || height < 8) return;
  // The capture source is the middle half of the view in window coordinates.
  Rect source = new Rect(location[0] + width / 4, location[1] + height / 4, location[0] + width * 3 / 4, location[1] + height * 3 / 4);
  Bitmap bitmap = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888);
  try {
    PixelCopy.request(main.getWindow(), source, bitmap, result -> {
      Log.d(TAG, "Window PixelCopy result=" + result + " "
        + (result == PixelCopy.SUCCESS ? statistics(bitmap) : "unavailable"));
      bitmap.recycle();
    }, ui);
  } catch (IllegalArgumentException ignored) {
    bitmap.recycle();
  }
}

private static String statistics(Bitmap bitmap) {
  int minimum = 255, maximum = 0, minimumGray = 255, maximumGray = 0;
  // Covers x 4 to 27 and y 3 to 14 of the 32x18 bitmap, matching the crop in brightness().
  for (int y = 3; y < 15; y++) for (int x = 4; x < 28; x++) {
    int pixel = bitmap.getPixel(x, y), a = pixel >>> 24;
    // Each pixel's gray value is its largest colour channel.
    int gray = Math.max(pixel & 255, Math.max(pixel >>> 8 & 255, pixel >>> 16 & 255));
    minimum = Math.min(minimum, a); maximum = Math.max(maximum, a);
    minimumGray = Math.min(minimumGray, gray); maximumGray = Math.max(maximumGray, gray);
  }
  return "alpha=" + minimum + ".." + maximum + " RGBmax=" + minimumGray + ".." + maximumGray;
}

/**
 * The best distance starts at 301, so only checkpoints within 300 ms can match, and the nearest
 * undone one wins.
 */
static int nearestCheckpoint(long[] reference, boolean[] done, long value) {
  int match = -1; long best = 301;
  for (int i = 0; i < reference.length; i++) {
    long distance = Math.abs(value - reference[i]);
    if (!done[i] && distance < best) { best = distance; match = i; }
  }
  return match;
}

private static int brightness(Bitmap bitmap) {
  if (bitmap == null || bitmap.getWidth() < 8 || bitmap.getHeight() < 6) return -1;
  int startX = bitmap.getWidth() / 8;
  int startY = bitmap.getHeight() / 6;
  // For 32x18 this crops x 4 to 27 and y 3 to 14, which is 24x12 = 288 pixels.
  int width = bitmap.getWidth() * 7 / 8 - startX;
  int height = bitmap.getHeight() * 5 / 6 - startY;
  int[] pixels = new int[width * height];
  bitmap.getPixels(pixels, 0, width, startX, startY, width, height);
  return classifyPixels(pixels);
}

/** Returns 0 for an opaque all-black frame, 1 when at least 1/16 of the pixels are lit, otherwise -1. */
static int classifyPixels(int[] pixels) {
  if (pixels.length == 0) return -1;
  int maximum = 0, bright = 0;
  for (int pixel : pixels) {
    if (pixel >>> 24 != 255) return -1;
    int gray = Math.max(pixel >>> 16 & 255, Math.max(pixel >>> 8 & 255, pixel & 255));
    maximum = Math.max(maximum, gray);
    if (gray >= 18) bright++;
  }
  if (maximum <= 2) return 0;
  // With 288 pixels, 18 must reach gray 18 for the frame to count as lit.
  return bright * 16 >= pixels.length ? 1 : -1;
}

private void compareReference() {
  comparing = true;
  Log.i(TAG, "Three black converted pictures at " + blackPts[0] + ", " + blackPts[1] + ", " + blackPts[2]);
  // getScaledFrameAtTime needs API 27, and the retriever reads only file or content URIs;
  // otherwise the trial starts without a reference.
  if (Build.VERSION.SDK_INT < 27 || !"file".equals(media.getScheme()) && !"content".equals(media.getScheme())) {
    beginTrial(false);
    return;
  }
  long first = blackPts[0], last = blackPts[2];
  // Whichever call comes first, the timeout or the probe result, runs the trial; beginTrial clears
  // comparing, so the second call returns early.
  ui.postDelayed(referenceTimeout, 1200);
  PROBES.execute(() -> {
    boolean independent = visibleReference(first, last);
    ui.post(() -> beginTrial(independent));
  });
}

private void beginTrial(boolean independent) {
  if (closed || done || tried || !comparing) return;
  comparing = false;
  ui.removeCallbacks(referenceTimeout);
  // Gives up on the trial when playback paused, the route changed, or the position drifted more
  // than 3 s from the last black frame.
  if (!player.isPlaying() || session.route != DolbySession.TO_81 || Math.abs(player.getCurrentPosition() - blackPts[2]) > 3000) {
    blacks = 0;
    next(760);
    return;
  }
  tried = true;
  originalResumeAt = player.getCurrentPosition();
  Log.w(TAG, "Trial original P7 at same three PTS; independent source visible=" + independent + " resumeMs=" + originalResumeAt);
  // retry 3 is the state sample() treats as original mode, and finishTrial requires it.
  session.retry = 3;
  lastPts = renderedUs = -1;
  // Restarts 180 ms before the first black frame so that frame is rendered again.
  restartAt(Math.max(0, blackPts[0] - 180));
  ui.postDelayed(trialTimeout, 9000);
  next(80);
}

private void finishTrial(boolean visible) {
  if (closed || done || !tried || session.retry != 3) return;
  done = true;
  ui.removeCallbacks(tick);
  ui.removeCallbacks(trialTimeout);
  long current = player.getCurrentPosition();
  // Near the checkpoints, playback resumes no earlier than where the trial began; for example,
  // blacks at 10000 to 12000 ms, trial started at 12500, current 10300, gives resume 12500.
  long resume = current >= blackPts[0] - 900 && current <= blackPts[2] + 4000 ? Math.max(originalResumeAt, current) : current;
  if (visible) {
    session.recoveredPicture = true;
    if (resume > current + 100) player.seekTo(resume);
    Log.i(TAG, "Original P7 picture confirmed at matching PTS, resumeMs=" + resume);
  } else {
    // retry 1 returns the session to converted playback from the resume point.
    session.retry = 1;
    Log.i(TAG, "Original P7 picture unconfirmed; restore converted P8.1 at " + resume);
    restartAt(resume);
  }
}

private void restartAt(long ms) {
  player.stop();
  player.seekTo(ms);
  player.prepare();
}

private boolean visibleReference(long first, long last) {
  if (Build.VERSION.SDK_INT < 27) return false;
  MediaMetadataRetriever retriever = new MediaMetadataRetriever();
  try {
    retriever.setDataSource(main, media);
    for (long checkpoint : new long[] {first, last}) {
      // Times are in milliseconds; the retriever takes microseconds.
      Bitmap bitmap = retriever.getScaledFrameAtTime(checkpoint * 1000, MediaMetadataRetriever.OPTION_CLOSEST, 32, 18);
      int level = brightness(bitmap);
      if (bitmap != null) bitmap.recycle();
      // Both the first and last black times must decode as lit; any failure or exception counts as
      // not visible.
      if (level != 1) return false;
    }
    return true;
  } catch (RuntimeException ignored) {
    return false;
  } finally {
    try { retriever.release(); } catch (Exception ignored) {}
  }
}
}
