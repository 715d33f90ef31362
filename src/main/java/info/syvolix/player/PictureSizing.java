/*
 * Computes how large a picture should be drawn for a given frame aspect ratio and aspect mode.
 * Mode 2 uses the given size as is, and modes 3 and 4 force 16:9 and 4:3. Mode 1 covers the space
 * and other modes fit inside it. A user scale percentage, clamped to 100–200, is applied last.
 */
package info.syvolix.player;

final class PictureSizing {
 static final class Surface {
  final int width, height;
  final float scale;

  Surface(int width, int height, float scale) {
   this.width = width;
   this.height = height;
   this.scale = scale;
  }
 }

 static Surface surface(int availableWidth, int availableHeight, float frameRatio, int aspectMode, int scale) {
  int containerWidth = Math.max(1, availableWidth);
  int containerHeight = Math.max(1, availableHeight);
  if (aspectMode == 3) frameRatio = 16f / 9;
  if (aspectMode == 4) frameRatio = 4f / 3;
  // A ratio that is zero, negative, NaN or infinite falls back to the container's own ratio, which
  // fills the container.
  if (!(frameRatio > 0) || !Float.isFinite(frameRatio)) frameRatio = (float)containerWidth / containerHeight;
  int pictureWidth = containerWidth, pictureHeight = containerHeight;
  if (aspectMode != 2) {
   // Example: a 1920x1080 container with 4:3 video keeps height 1080 and gets width round(1080 ×
   // 1.333) = 1440.
   float containerRatio = (float)containerWidth / containerHeight;
   if (frameRatio > containerRatio) pictureHeight = Math.max(1, Math.min(containerHeight, Math.round(containerWidth / frameRatio)));
   else pictureWidth = Math.max(1, Math.min(containerWidth, Math.round(containerHeight * frameRatio)));
  }
  // Mode 1 keeps the fitted size but returns a scale that makes it cover the container: 1920/1440
  // gives 1.333 in the example above.
  float stretch = aspectMode == 1 ? Math.max((float)containerWidth / pictureWidth, (float)containerHeight / pictureHeight) : 1f;
  return new Surface(pictureWidth, pictureHeight, stretch * Math.max(100, Math.min(200, scale)) / 100f);
 }

 static int[] dimensions(int width, int height, float frameRatio, int aspectMode, int scale) {
  int frameWidth, frameHeight;
  if (aspectMode == 3) frameRatio = 16f / 9;
  if (aspectMode == 4) frameRatio = 4f / 3;
  if (!(frameRatio > 0) || Float.isInfinite(frameRatio))
   frameRatio = (float)width / height;
  if (aspectMode == 2) {
   frameWidth = width;
   frameHeight = height;
  } else {
   // Mode 1 takes the larger of each pair to cover, and other modes take the smaller to fit. For
   // 1920x1080 at 4:3 both candidates are 1440, giving 1440x1080, or 1920x1440 in mode 1.
   frameHeight = Math.round(height * frameRatio);
   frameWidth = aspectMode == 1 ? Math.max(width, frameHeight) : Math.min(width, frameHeight);
   frameHeight = Math.round(width / frameRatio);
   frameHeight = aspectMode == 1 ? Math.max(height, frameHeight) : Math.min(height, frameHeight);
  }
  float userScale = Math.max(100, Math.min(200, scale)) / 100f;
  // Unlike surface, this multiplies the user scale into the returned pixel size.
  return new int[] {Math.round(frameWidth * userScale), Math.round(frameHeight * userScale)};
 }
}
