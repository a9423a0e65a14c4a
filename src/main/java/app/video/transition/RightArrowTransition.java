/*
 * Sweeps a rendered arrow across the frame from left to right. Meanwhile the outgoing slide slides
 * off to the right and fades, and the incoming slide slides in from the left and fades up. The
 * arrow comes from a nested media source that draws it once into a bitmap tinted by the slide's
 * base colour. computeScale sizes the arrow so that square or portrait frames get a wider one.
 * apply adds that source as a timeline clip spanning the transition and moves it with an
 * accelerate-decelerate curve.
 */
package app.video.transition;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import app.ids.EffectResources;
import app.imaging.LoadError;
import com.ixneren.common.android.ThemeUtils;
import com.ixneren.common.android.video.MediaSource;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoTimeline;
import geometry.FloatMath;
import geometry.Point2;

import java.util.Random;

public class RightArrowTransition extends Transition {

  /**
   * Lazily renders and holds the arrow bitmap; its key depends only on the colour.
   */
  static class ArrowBitmapSource extends MediaSource {
    private int color;
    private Bitmap bitmap;
    private float aspect;

    ArrowBitmapSource(float aspect, int color) {
      this.aspect = aspect;
      this.color = color;
    }

    @Override
    public String getKey() {
      return "rightarrow" + ":" + color;
    }

    @Override
    public float getAspectRatio(Context context) {
      // Once the bitmap is rendered, its real shape is used; before that, the ratio is predicted
      // the same way renderBitmap sizes the bitmap.
      if (bitmap != null) {
        return (float) bitmap.getWidth() / (float) bitmap.getHeight();
      }

      // For any aspect at or below 1 this comes to 1.1, for example 0.5625 times about 1.956. For
      // 1.78 it stays 1.78.
      return aspect * computeScale(aspect);
    }

    @Override
    public Bitmap getBitmap() {
      return bitmap;
    }

    @Override
    public boolean isLoaded() {
      return bitmap != null;
    }

    @Override
    public Bitmap loadBitmap(Context context, int maxSize, int timelineSize) {
      // Renders only on the first call. After an out-of-memory error the field stays null, so null
      // is returned and the next call tries again.
      if (bitmap == null) {
        try {
          bitmap = renderBitmap(maxSize);
        } catch (OutOfMemoryError e) {
          setError(LoadError.OUT_OF_MEMORY);
        }
      }
      return bitmap;
    }

    private Bitmap renderBitmap(int outW) {
      int w = outW;
      // Height comes from the unscaled width, and only the width is then stretched. With maxSize
      // 1080 and aspect 0.5625, h is 1920 and w is about 2112.
      int h = FloatMath.roundAwayFromZero(w / aspect);

      w = FloatMath.roundAwayFromZero(w * computeScale(aspect));

      Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);

      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setStyle(Paint.Style.FILL);

      // Band width is based on the unscaled width, so 1080 gives 60 px per band regardless of the
      // stretch.
      float tipWidth = (float) outW / 18f;
      Path path = new Path();

      int triangleCount = 7;
      int numTipTriangles = triangleCount;

      int contrastColor = contrastColor(color);

      // Draws seven chevron bands stepping left from the right edge. Each band has its point at
      // mid-height and its arms reaching the top and bottom edges, half the height further left.
      for (int i = 0; i < numTipTriangles; ++i) {
        float x = w - i * tipWidth;
        float tx = x - h / 2f;

        path.reset();
        path.moveTo(x, h / 2f);
        path.lineTo(tx, 0);
        path.lineTo(tx - tipWidth, 0);
        path.lineTo(x - tipWidth, h / 2f);
        path.lineTo(tx - tipWidth, h);
        path.lineTo(tx, h);
        path.close();

        int triangleColor = color;
        // Only the inner bands, 1 to 5, are tinted; the rightmost and leftmost bands keep the
        // plain colour.
        if (i > 0 && i < numTipTriangles - 1) {
          // blend gradually
          int blendRate = 256 / (numTipTriangles + 1);
          int blendColor = ThemeUtils.withAlpha(contrastColor, i * blendRate);
          triangleColor = ThemeUtils.blend(triangleColor, blendColor);
          int alpha = 255 - i * 21;
          triangleColor = ThemeUtils.withAlpha(triangleColor, alpha);
        }
        paint.setColor(triangleColor);
        canvas.drawPath(path, paint);
      }


      // The tail starts where the seventh band ends and runs three band widths further left as a
      // flat-ended block.
      float tailX = w - numTipTriangles * tipWidth;
      float tailTX = tailX - h / 2f;
      float tailEndX = tailTX - tipWidth * 3;
      path.reset();
      path.moveTo(tailX, h / 2f);
      path.lineTo(tailTX, 0);

      path.lineTo(tailEndX, 0);
      path.lineTo(tailEndX, h);
      path.lineTo(tailTX, h);
      path.close();

      // The tail fades from alpha 224 near its point to 0 at its end. The shader is set only after
      // the bands are drawn, so the bands use plain colours.
      Shader shader = new LinearGradient((tailX + tailTX) / 2f, h / 2f, tailEndX, h / 2f, ThemeUtils.withAlpha(color, 224), ThemeUtils.withAlpha(color, 0), Shader.TileMode.CLAMP);
      paint.setShader(shader);

      canvas.drawPath(path, paint);
      return bitmap;
    }

    private static int contrastColor(int baseColor) {
      // Base colours with luminance under 48 get the first constant; all others get the second.
      if (ThemeUtils.getLuminance(baseColor) < 48) {
        return 0xffffffff;
      } else {
        return 0xff000000;
      }
    }

    @Override
    public void release(Context context) {
      // Dropping the reference makes isLoaded false, so the next loadBitmap re-renders.
      bitmap = null;
    }
  }

  public static RightArrowTransition INSTANCE = new RightArrowTransition();

  public static Interpolator interpolator = new AccelerateDecelerateInterpolator() ;

  private RightArrowTransition() {
    super("rightarrow", EffectResources.rightArrowTransition);
    setExitMotion(ExitMotion.FREEZE_BEFORE_TRANSITION_STARTS);
    setEntryMotion(EntryMotion.START_MOVING_AFTER_TRANSITION_ENDS);
  }

  /**
   * Widens the arrow for frames that are not landscape. Above 1 it returns 1, at exactly 1 it
   * returns 1.1, and below 1 it returns 1.1 / aspect, so 0.5625 gives about 1.956.
   */
  public static float computeScale(float aspect) {
    if (aspect > 1f) {
      return 1f;
    } else if (aspect == 1f) {
      return 1.1f;
    } else {
      return (1f / aspect) * 1.1f;
    }
  }

  @Override
  public void apply(Context context, VideoTimeline videoTimeline, TimelineLayer outgoing, TimelineLayer incoming, int durationFrames, int baseColor, Random random) {
    int startAt = incoming.getStartFrame();
    int duration = getPreludeDuration(durationFrames);

    // left and right are used as the x and y of the incoming start position: two units to the
    // left, vertically centred.
    float left = -2;
    float right = 0;
    if (outgoing != null) {
      // The outgoing slide is pinned at its current position until 20% in. It is then pushed to x
      // 1.5 by the end, fading through 0.6 at the halfway point.
      Point2 initialPos = outgoing.getPositionAt(startAt);
      outgoing.animatePosition(startAt + 1, initialPos.x, initialPos.y);
      outgoing.animatePosition(startAt + (int) (duration * 0.2f), initialPos.x, initialPos.y);
      outgoing.animatePosition(startAt + duration, 1.5f, initialPos.y);
      outgoing.animateAlpha(startAt + 1, 1);
      outgoing.animateAlpha(startAt + duration / 2, 0.6f);
      outgoing.animateAlpha(startAt + duration, 0);
    }
    // The incoming slide waits off-screen until 20%, reaches the origin at 80%, and fades from 0.2
    // to full over that same stretch.
    incoming.animatePosition(startAt, left, right);
    incoming.animatePosition(startAt + (int) (duration * 0.2f), left, right);
    incoming.animatePosition(startAt + (int) (duration * 0.8f), 0, 0);
    incoming.animateAlpha(startAt, .2f);
    incoming.animateAlpha(startAt + (int) (duration * 0.8f), 1);


    float scale = computeScale(videoTimeline.getAspectRatio());
    TimelineLayer arrow = videoTimeline.addSourceClip(new ArrowBitmapSource(videoTimeline.getAspectRatio(), baseColor), startAt, duration);
    arrow.setScaleX(scale);
    // The arrow travels from -2 to +2 times its scale, so a wider arrow also travels further.
    arrow.animatePositionBounds(-2 * scale, 0, 2 * scale, 0, interpolator);
  }

  @Override
  public int getPreludeDuration(int slideDuration) {
    // 40% of the slide, capped at 1200: 2000 gives 800, and 4000 gives 1600, capped to 1200.
    return FloatMath.min(1200, (int) (slideDuration * 0.4f));
  }

  @Override
  public int getDuration(int slideDuration) {
    return getPreludeDuration(slideDuration);
  }
}
