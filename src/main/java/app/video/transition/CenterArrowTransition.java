/*
 * Builds an arrow wipe from two bitmap sources. First, a solid overlay in the given colour slides
 * in from the edge and covers the frame over the prelude. At its arrival, two copies of the
 * incoming clip and two mirrored chevron-stripe strips sweep in from opposite sides over a colour
 * clip, and the incoming slide is revealed a third of the way into that phase. Each source draws
 * its bitmap once on load, caches it until release, and reports out-of-memory through setError
 * instead of throwing.
 */
package app.video.transition;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import app.ids.EffectResources;
import app.imaging.LoadError;

import com.ixneren.common.android.ThemeUtils;
import com.ixneren.common.android.video.MediaSource;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoTimeline;

import geometry.FloatMath;

import java.util.Random;

public class CenterArrowTransition extends Transition {
  public static CenterArrowTransition INSTANCE = new CenterArrowTransition();
  /**
   * Shared decelerating curve for the overlay's slide into place.
   */
  public static Interpolator interpolator = new DecelerateInterpolator();

  static class CenterArrowStripesEffect extends MediaSource {
    private int color;
    private float aspectRatio;
    /**
     * Drawn on the first loadBitmap call and cleared by release; null also means not loaded or
     * failed to load.
     */
    private Bitmap bitmap;

    CenterArrowStripesEffect(float aspectRatio, int color) {
      this.aspectRatio = aspectRatio;
      this.color = color;
    }

    private Bitmap createStripesBitmap(int maxWidth) {
      float width = maxWidth;
      // The height matches the frame's aspect ratio, but the width is stretched by the arrow
      // scale, so the strip can be wider than the frame.
      int height = FloatMath.roundAwayFromZero(width / aspectRatio);
      float k = CenterArrowTransition.getArrowScale(aspectRatio);
      Bitmap bitmap = Bitmap.createBitmap(
          FloatMath.roundAwayFromZero(width * k),
          height,
          Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);

      Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
      p.setStyle(Paint.Style.FILL);

      
      final int numOfStripes = 6;
      // Seven chevrons are drawn, not six: the loop runs 0 through 6. Each is width/12 wide, so
      // they cover 7/12 of the unscaled width plus half the height.
      float stripeW = width / (numOfStripes * 2.0f);
      Path stripePath = new Path();


      int oppositeColor = getStripeColor(color);

      float h = height;

      float stripeH = h * 0.5f;

      for (int i = 0; i <= numOfStripes; i++) {
        float tlx = i * stripeW;
        // Each chevron's right side leans out by half the height, so its tip points left at
        // mid-height.
        float trx = tlx + stripeH;
        if (i == 0) {
          // the first chunk should be color
          stripePath.reset();
          // The five points fill the two corner triangles left of the first chevron, so the left
          // edge has no gaps.
          stripePath.moveTo(0, 0);
          stripePath.lineTo(stripeH, 0);
          stripePath.lineTo(0, stripeH);
          stripePath.lineTo(stripeH, h);
          stripePath.lineTo(0, h);
          stripePath.close();

          p.setColor(color);
          canvas.drawPath(stripePath, p);
        }
        stripePath.reset();
        stripePath.moveTo(tlx, stripeH);
        stripePath.lineTo(trx, 0);
        stripePath.lineTo(trx + stripeW, 0);
        stripePath.lineTo(tlx + stripeW, stripeH);
        stripePath.lineTo(trx + stripeW, h);
        stripePath.lineTo(trx, h);
        stripePath.close();

        // Even chevrons take the shifted colour and odd ones take the base colour, which gives
        // alternating bands.
        p.setColor((i % 2) == 0 ? oppositeColor : color);
        canvas.drawPath(stripePath, p);
      }

      
      return bitmap;
    }

    private static int getStripeColor(int baseColor) {
      int baseBrightness = ThemeUtils.getBrightness(baseColor);
      // Blends a 0x30-alpha white over colours whose brightness is under 48, and a 0x30-alpha
      // black otherwise, so the stripes stay visible on both dark and light colours.
      return ThemeUtils.blend(baseColor, baseBrightness < 48 ? 0x30ffffff : 0x30000000);
    }

    @Override
    public Bitmap getBitmap() {
      return bitmap;
    }

    @Override
    public String getKey() {
      // The key varies with the colour alone, not the aspect ratio.
      return "centerarrow:stripes:" + color;
    }

    @Override
    public float getAspectRatio(Context context) {
      // Once drawn, the rounded pixel size decides the ratio.
      if (bitmap != null) {
        return bitmap.getWidth() / (float)bitmap.getHeight();
      }

      // Before loading, the ratio is estimated from the formula the bitmap will use: width*k over
      // width/aspectRatio.
      return CenterArrowTransition.getArrowScale(aspectRatio) * aspectRatio;
    }

    @Override
    public boolean isLoaded() {
      return bitmap != null;
    }

    @Override
    public Bitmap loadBitmap(Context context, int maxWidth, int maxHeight) {
      if (bitmap == null) {
        try {
          bitmap = createStripesBitmap(maxWidth);
        } catch (OutOfMemoryError e) {
          // The error is recorded, and null is returned because bitmap was never assigned.
          setError(LoadError.OUT_OF_MEMORY);
          return bitmap;
        }
      }

      return bitmap;
    }

    @Override
    public void release(Context context) {
      bitmap = null;
    }
  }

  static class CenterArrowOverlayEffect extends MediaSource {
    private int color;
    private float aspectRatio;
    private Bitmap bitmap;

    CenterArrowOverlayEffect(float aspectRatio, int color) {
      this.aspectRatio = aspectRatio;
      this.color = color;
    }

    private Bitmap createOverlayBitmap(int maxWidth) {
      // The width is capped at 320 pixels because the bitmap is one flat colour. At a 16:9 ratio
      // with maxWidth 1080, the bitmap is 320 by 180.
      maxWidth = Math.min(320, maxWidth);
      int height = FloatMath.roundAwayFromZero(maxWidth / aspectRatio);

      Bitmap bitmap = Bitmap.createBitmap(
          maxWidth,
          height,
          Bitmap.Config.ARGB_8888);
      bitmap.eraseColor(color);

      return bitmap;
    }

    @Override
    public Bitmap getBitmap() {
      return bitmap;
    }

    @Override
    public String getKey() {
      return "centerarrow:overlay:" + color;
    }

    @Override
    public float getAspectRatio(Context context) {
      return aspectRatio;
    }

    @Override
    public boolean isLoaded() {
      return bitmap != null;
    }

    @Override
    public Bitmap loadBitmap(Context context, int maxWidth, int maxHeight) {
      if (bitmap == null) {
        try {
          bitmap = createOverlayBitmap(maxWidth);
        } catch (OutOfMemoryError e) {
          setError(LoadError.OUT_OF_MEMORY);
          return bitmap;
        }
      }

      return bitmap;
    }

    @Override
    public void release(Context context) {
      bitmap = null;
    }
  }

  private CenterArrowTransition() {
    super("centerarrow", EffectResources.CENTER_ARROW_TRANSITION_ID);
    setExitMotion(ExitMotion.KEEP_MOVING_UNTIL_TRANSITION_ENDS);
    setEntryMotion(EntryMotion.START_MOVING_AFTER_TRANSITION_ENDS);
  }

  /**
   * Widens the stripes for frames that are square or taller. A ratio of 1.5 gives 1, a ratio of 1
   * gives 1.1, and a ratio of 0.75 gives 1.1/0.75, about 1.47.
   */
  public static float getArrowScale(float aspectRatio) {
    return aspectRatio > 1 ? 1 : (aspectRatio == 1) ? 1.1f : 1.1f * (1.0f / aspectRatio);
  }

  @Override
  public void apply(Context context,
                    VideoTimeline vt,
                    TimelineLayer previousLayer,
                    TimelineLayer currentLayer,
                    int duration,
                    int color,
                    final Random random) {
    int fromF = currentLayer.getStartFrame();
    int transitionOffsetMs = getPreludeDuration(duration);
    int transitionDurationMs = getDuration(duration);
    // For a 4000 ms slide, the prelude is min(500, 1000) = 500, the duration is min(1200, 2000) =
    // 1200, and this gives 400 ms.
    int blackDuration = FloatMath.roundAwayFromZero(transitionDurationMs / 3.0f);
    int arrowDuration = transitionDurationMs;

    int centerArrowMiddle = fromF + transitionOffsetMs;

    TimelineLayer black = vt.addSourceClip(
        new CenterArrowOverlayEffect(vt.getAspectRatio(), color),
        fromF,
        transitionOffsetMs + blackDuration);
    float height = 2;
    black.setScaleX(1.0f);
    // Starts one frame height (2 over the aspect ratio) off the frame and reaches the centre at
    // centerArrowMiddle.
    black.setPositionBounds(0, height / vt.getAspectRatio(), 0, 0);
    black.animatePosition(centerArrowMiddle, 0f, 0f, interpolator);
    currentLayer.animateAlpha(fromF, 0.0f);
    // Keyed one ms apart, so the incoming slide switches from hidden to visible at once, while the
    // overlay still covers it.
    currentLayer.animateAlpha(centerArrowMiddle + blackDuration - 1, 0.0f);
    currentLayer.animateAlpha(centerArrowMiddle + blackDuration, 1.0f);

    float w = vt.getAspectRatio();
    float scaleY = CenterArrowTransition.getArrowScale(w);

    CenterArrowStripesEffect stripesBitmap = new CenterArrowStripesEffect(vt.getAspectRatio(), color);
    
    TimelineLayer currentFrame = vt.addMovieClipAtEnd(centerArrowMiddle, arrowDuration);
    currentFrame.setScaleX(1.0f);
    currentFrame.setPosition(1.0f, 0);

    TimelineLayer leftArrowStripes = vt.addSourceClip(stripesBitmap, centerArrowMiddle, arrowDuration);
    leftArrowStripes.setScaleX(scaleY);
    // The strip travels from two of its widths on one side to one width on the other, so it fully
    // crosses the frame.
    leftArrowStripes.setPositionBounds(2.0f * scaleY, 0, -1.0f * scaleY, 0);

    // right side
    TimelineLayer mirroredCurrentFrame = vt.addMovieClipAtEnd(centerArrowMiddle, arrowDuration);
    mirroredCurrentFrame.setScaleX(1.0f);
    mirroredCurrentFrame.setPosition(-1.0f, 0);

    TimelineLayer rightArrowStripes = vt.addSourceClip(stripesBitmap, centerArrowMiddle, arrowDuration);
    rightArrowStripes.setScaleX(scaleY);
    // Turned 180 degrees so its chevrons face the other way, and moved in the opposite direction.
    rightArrowStripes.setRotationZ(180);
    rightArrowStripes.setPositionBounds(-2.0f * scaleY, 0, 1.0f * scaleY, 0);


    vt.addColorClipAtEnd(centerArrowMiddle, arrowDuration);
  }

  @Override
  public int getDuration(int slideDurationMs) {
    // Half the slide, capped at 1200 ms; the arrow phase uses this length.
    return FloatMath.min(1200, (int)(slideDurationMs * 0.5f));
  }

  @Override
  public int getPreludeDuration(int slideDurationMs) {
    // A quarter of the slide, capped at 500 ms; this is how long the overlay takes to cover the
    // frame.
    return FloatMath.min(500, (int)(slideDurationMs * 0.25f));
  }
}
