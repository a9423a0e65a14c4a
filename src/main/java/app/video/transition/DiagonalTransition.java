/*
 * Builds a diagonal wipe in two phases. During the prelude it adds a coloured slanted overlay clip
 * and keeps the entering clip invisible, then switches that clip on in one frame when the prelude
 * ends. After that it lays a row of thin solid strips across the frame, each rotated 45 degrees
 * and each added with a timing value that depends on its index. Both sources are nested
 * MediaSource classes that draw their bitmap in loadBitmap and cache it until release. Both take
 * the value passed as aspectRatioIndex as their fill colour.
 */
package app.video.transition;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import app.ids.EffectResources;
import app.imaging.LoadError;
import android.graphics.Point;
import com.ixneren.common.android.video.MediaSource;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoTimeline;
import geometry.FloatMath;

import java.util.Random;

public class DiagonalTransition extends Transition {

  public static DiagonalTransition INSTANCE = new DiagonalTransition();

  private DiagonalTransition() {
    super("diagonal", EffectResources.transitionDiagonal);
    setExitMotion(ExitMotion.KEEP_MOVING_UNTIL_TRANSITION_ENDS);
    setEntryMotion(EntryMotion.START_MOVING_AFTER_TRANSITION_ENDS);
  }

  @Override
  public void apply(Context context, final VideoTimeline videoTimeline, final TimelineLayer exitingMediaClip, final TimelineLayer enteringMediaClip, final int timelineIndex, final int aspectRatioIndex, final Random rand) {
    int transitionIndex = enteringMediaClip.getStartFrame();
    // timelineIndex is passed where the duration methods expect a slowdown, so it scales both
    // phases.
    int preludeDuration = getPreludeDuration(timelineIndex);

    DiagonalOverlay diagonalOverlay = new DiagonalOverlay(videoTimeline.getAspectRatio(), aspectRatioIndex);
    TimelineLayer overlayPicEntering = videoTimeline.addSourceClip(diagonalOverlay, transitionIndex, preludeDuration);
    // Horizontal extent of the frame in units where 1000 means a scale of 1; a 16:9 timeline
    // (aspect about 1.778) gives 562.5.
    float scale = (1000f / videoTimeline.getAspectRatio());
    // Before loading, the overlay reports the aspect of its nominal 1000-pixel size: h = 563 and w
    // = 1563, about 2.78. So width is about 1562 and scaleX about 1.56.
    float width = diagonalOverlay.getAspectRatio(context) * scale;
    overlayPicEntering.setScaleX(width / 1000f);

    float widthUnitsHalved = width / 2f;
    // minX simplifies to -(width/2 + 500) / 500. With width 1562 this gives about -2.56, and maxX
    // = (781 - 500) / 500 is about 0.56, with y fixed at 0.
    float minX = (widthUnitsHalved - (width - 500f) - 1000f) / 500f;
    float maxX = (widthUnitsHalved - 500f) / 500f;
    overlayPicEntering.setPositionBounds(minX, 0, maxX, 0);

    // Keys 0, 0 and 1 at the start, at prelude end minus one and at prelude end keep the entering
    // clip hidden through the prelude and show it in a single frame, instead of spreading the
    // change across the prelude.
    enteringMediaClip.animateAlpha(transitionIndex, 0f);

    transitionIndex += preludeDuration;
    enteringMediaClip.animateAlpha(transitionIndex - 1, 0f);
    enteringMediaClip.animateAlpha(transitionIndex, 1f);

    // Diagonal of a 62.5-unit square, about 88.39; squareWidth (about 0.177) is the horizontal
    // step between strips in position units.
    float squareSqrt2 = FloatMath.sqrt(2) * 62.5f;
    float squareWidth = (squareSqrt2 / 1000f) * 2f;

    DiagonalStrip diagonalStrip = new DiagonalStrip(videoTimeline.getAspectRatio(), aspectRatioIndex);

    // Number of strips needed to cover scale + 1000 at that step: 1562.5 / 88.39 is about 17.7,
    // which rounds to 18 for 16:9.
    int numBombElements = FloatMath.roundAwayFromZero((scale + 1000f) / squareSqrt2);

    // Pads the count to an even number at least two higher (18 becomes 20, 19 becomes 22), so
    // numBombElements / 2 splits the strips exactly in half.
    if ((numBombElements + 2) % 2 == 0) {
      numBombElements = numBombElements + 2;
    } else {
      numBombElements = numBombElements + 3;
    }

    // Starts half the row left of centre: with 20 strips this is -(10 × 0.177), about -1.77, and
    // each strip then moves right by squareWidth.
    float xPos = -((numBombElements / 2) * squareWidth);
    // Per-strip step in the same units as getDuration, never below 30; slowdown 2000 gives 1000 /
    // 20 = 50.
    int delayBetweenFrames = Math.max(30, getDuration(timelineIndex) / numBombElements);

    for (int i = 0; i < numBombElements; i++) {
      // The third argument grows with i. Even strips get delay × (i/2) and odd strips add delay ×
      // (n/2): with n = 20 and delay 50, i = 0 and 2 get 0 and 50, while i = 1 and 3 get 500 and
      // 550.
      TimelineLayer square = videoTimeline.addSourceClip(diagonalStrip, transitionIndex, i % 2 == 0 ? delayBetweenFrames * (i / 2) : delayBetweenFrames * (numBombElements / 2) + delayBetweenFrames * (i / 2));
      // 1/16 matches DiagonalStrip's bitmap width of pixelSize / 16.
      square.setScaleX(1f / 16);
      square.setRotationZ(45f);
      square.setPosition(xPos, 0f);
      xPos += squareWidth;
    }
  }

  @Override
  public int getDuration(int slowdown) {
    // Half the slowdown, capped at 1200: 2000 gives 1000. The prelude below is a quarter, capped
    // at 800: 2000 gives 500.
    return FloatMath.min(1200, (int) (0.5f * slowdown));
  }

  @Override
  public int getPreludeDuration(int slowdown) {
    return FloatMath.min(800, (int) (0.25f * slowdown));
  }

  /**
   * Slanted source drawn on demand; b stays null until loadBitmap succeeds, and again after
   * release.
   */
  static class DiagonalOverlay extends MediaSource {

    private Bitmap b;
    private float ratio;
    private int color;

    DiagonalOverlay(float aspectRatio, int color) {
      this.ratio = aspectRatio;
      this.color = color;
    }

    /**
     * The top edge spans the full width and the bottom edge stops h short of the right side, so
     * the right edge runs at 45 degrees. Requested widths above 640 are capped at 640.
     */
    private Bitmap createBitmap(int pixelSize) {
      Point size = sizeFor(Math.min(640, pixelSize));
      int w = size.x;
      int h = size.y;
      Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      Canvas c = new Canvas(b);
      Path p = new Path();
      p.moveTo(0, 0);
      p.lineTo(w, 0);
      p.lineTo(w - h, h);
      p.lineTo(0, h);
      p.close();
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(color);
      c.drawPath(p, paint);
      return b;
    }

    private Point sizeFor(final int pixelSize) {
      // Height follows the timeline aspect and the width gets h extra for the slanted part: 640 at
      // 1.778 gives h = 360 and w = 1000.
      int h = FloatMath.roundAwayFromZero(pixelSize / ratio);
      int w = pixelSize + h;
      return new Point(w, h);
    }

    @Override
    public Bitmap getBitmap() {
      return b;
    }

    @Override
    public String getKey() {
      // The key varies only with colour, so two overlays of the same colour share it whatever
      // their ratio.
      return "diagonal:overlay:" + color;
    }

    @Override
    public float getAspectRatio(final Context context) {
      // Until loaded, the aspect comes from a 1000-pixel layout, which can differ slightly from
      // the built bitmap once rounding or the 640 cap applies.
      if (b != null) {
        return ((float) b.getWidth()) / b.getHeight();
      }
      Point size = sizeFor(1000);
      return ((float) size.x) / size.y;
    }

    @Override
    public boolean isLoaded() {
      return b != null;
    }

    @Override
    public Bitmap loadBitmap(final Context context, final int requestedWidth, final int requestedHeight) {
      // Builds once. An OutOfMemoryError is recorded with setError and null is returned, and
      // because b stays null a later call tries again.
      if (b == null) {
        try {
          b = createBitmap(requestedWidth);
        } catch (OutOfMemoryError oom) {
          setError(LoadError.OUT_OF_MEMORY);
        }
      }
      return b;
    }

    @Override
    public void release(final Context context) {
      // Drops the cached bitmap so the next loadBitmap redraws it.
      b = null;
    }
  }

  static class DiagonalStrip extends MediaSource {

    private Bitmap b;
    private float ratio;
    private int color;

    DiagonalStrip(float aspectRatio, int color) {
      this.ratio = aspectRatio;
      this.color = color;
    }

    private Bitmap createBitmap(int pixelSize) {
      Point size = sizeFor(pixelSize);
      Bitmap b = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
      // The whole strip is one solid colour.
      b.eraseColor(color);
      return b;
    }

    private Point sizeFor(final int pixelSize) {
      // One sixteenth of the requested width, but at least 8 pixels; the height is twice the frame
      // height for this ratio, so 1000 at 1.778 gives 62 × 1126.
      int pixelWidth = Math.max(8, pixelSize / 16);
      int h = FloatMath.roundAwayFromZero(pixelSize / ratio) * 2;
      return new Point(pixelWidth, h);
    }

    @Override
    public Bitmap getBitmap() {
      return b;
    }

    @Override
    public String getKey() {
      return "diagonal:strip:" + color;
    }

    @Override
    public float getAspectRatio(final Context context) {
      if (b != null) {
        return ((float) b.getWidth()) / b.getHeight();
      }
      Point size = sizeFor(1000);
      return ((float) size.x) / size.y;
    }

    @Override
    public boolean isLoaded() {
      return b != null;
    }

    @Override
    public Bitmap loadBitmap(final Context context, final int requestedWidth, final int requestedHeight) {
      if (b == null) {
        try {
          b = createBitmap(requestedWidth);
        } catch (OutOfMemoryError oom) {
          setError(LoadError.OUT_OF_MEMORY);
        }
      }
      return b;
    }

    @Override
    public void release(final Context context) {
      b = null;
    }
  }
}
