/*
 * Draws every cue that carries a bitmap onto this view, sizing and placing each one from the cue's
 * fractional layout fields against the view's current size. A caller hands over a list through
 * set, which asks for a redraw, and onDraw then lays out each bitmap.
 */
package info.syvolix.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import androidx.media3.common.text.Cue;

import java.util.Collections;
import java.util.List;

/** Paints bitmap captions. */
final class BitmapCaptions extends View {

  /**
   * Starts empty, so a draw before the first set paints nothing.
   */
  private List<Cue> cues = Collections.emptyList();
  private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

  BitmapCaptions(Context context) {
    super(context);
    setFocusable(false);
  }

  void set(List<Cue> cues) {
    this.cues = cues;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    for (Cue cue : cues) {
      Bitmap bitmap = cue.bitmap;
      if (bitmap == null || bitmap.isRecycled()) {
        continue;
      }
      // Example: in a 1920x1080 view, a cue with size 0.5 and no bitmapHeight over a 400x100
      // bitmap is 960 wide and 240 high, keeping the aspect ratio. The default position and line
      // put x at 960 and y at 918, and the middle and end anchors shift these to 480 and 678.
      float width = cue.size == Cue.DIMEN_UNSET ? bitmap.getWidth() : cue.size * getWidth();
      float height =
          cue.bitmapHeight == Cue.DIMEN_UNSET
              ? width * bitmap.getHeight() / bitmap.getWidth()
              : cue.bitmapHeight * getHeight();
      float x =
          (cue.position == Cue.DIMEN_UNSET ? 0.5f : cue.position) * getWidth();
      float y =
          (cue.line == Cue.DIMEN_UNSET ? 0.85f : cue.line) * getHeight();
      int hAnchor =
          cue.positionAnchor == Cue.TYPE_UNSET
              ? Cue.ANCHOR_TYPE_MIDDLE
              : cue.positionAnchor;
      int vAnchor =
          cue.lineAnchor == Cue.TYPE_UNSET ? Cue.ANCHOR_TYPE_END : cue.lineAnchor;
      x -= hAnchor == Cue.ANCHOR_TYPE_END ? width : hAnchor == Cue.ANCHOR_TYPE_MIDDLE ? width / 2 : 0;
      y -= vAnchor == Cue.ANCHOR_TYPE_END ? height : vAnchor == Cue.ANCHOR_TYPE_MIDDLE ? height / 2 : 0;
      canvas.drawBitmap(
          bitmap, null, new RectF(x, y, x + width, y + height), paint);
    }
  }
}
