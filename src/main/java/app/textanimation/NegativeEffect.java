/*
 * Shows the title as a colour panel with the text cut out as transparency. renderText builds that
 * bitmap, and drawPreview draws it centred at 60% alpha. addAnimatedLayer wraps the bitmap in a
 * lazily rendered media source shared by two panels, each paired with a half-scale movie clip. The
 * panels slide in from x = 2.5, with timings taken from the clip length capped at 4000 frames. The
 * first panel lasts longer and squashes flat at its end.
 */
package app.textanimation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.ixneren.common.android.TextLayout;
import com.ixneren.common.android.video.MediaSource;
import com.ixneren.common.android.video.TimelineLayer;
import com.ixneren.common.android.video.VideoTimeline;

import app.imaging.LoadError;

class NegativeEffect extends SlideEffect {
  private static final Interpolator slideInterpolator = new DecelerateInterpolator();
  private static final Interpolator endInterpolator = new DecelerateInterpolator();

  public NegativeEffect(int defaultDuration) {
    super("negative", defaultDuration);
  }

  /**
   * Measures the text at size 30 and scales the font so the widest line fills 80% of a bitmap that
   * is itself 80% of width. It then shrinks the font so all lines fit in 80% of the height. For
   * example, width 1000 at 16:9 gives 800 x 450, and a 200-wide line becomes size 96; three lines
   * (288) still fit under 360.
   */
  private Bitmap renderText(Context context, EffectContext ctx, float aspectRatio, int width) {
    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final float initialTextSize = 30;
    textPaint.setTextSize(initialTextSize);
    textPaint.setTypeface(loadTypeface(context, ctx.getTitle()));

    String lines[] = splitLines(ctx.getTitle());

    float maxLineWidth = 0;
    for (String line : lines) {
      maxLineWidth = Math.max(maxLineWidth, TextLayout.measureWidth(line, textPaint));
    }

    int videoWidth = (int) (width * 0.8f);
    int videoHeight = (int) (videoWidth / aspectRatio);

    float videoTitleHeight = maxTitleHeightPercent * videoHeight;
    float fontSize = initialTextSize * (videoWidth * 0.8f / maxLineWidth);

    // shrink the font when all lines together are taller than the title area
    float totalHeight = fontSize * lines.length;
    if (totalHeight > videoTitleHeight) {
      fontSize *= (videoTitleHeight / totalHeight);
    }
    textPaint.setTextSize(fontSize);

    float scaledMaxLineWidth = 0;
    for (String line : lines) {
      scaledMaxLineWidth = Math.max(scaledMaxLineWidth, TextLayout.measureWidth(line, textPaint));
    }

    Bitmap bitmap = createBitmap(videoWidth, videoHeight);

    textPaint.setColor(getColor(ctx));
    textPaint.setStyle(Paint.Style.FILL);

    Canvas canvas = new Canvas(bitmap);
    // Fills the whole bitmap with the title colour before the transfer mode is set.
    canvas.drawRect(0, 0, videoWidth, videoHeight, textPaint);

    textPaint.setColor(0xffff0000);

    float y = TextLayout.alignVertically(0, videoHeight, TextLayout.VerticalAlign.CENTER, textPaint);
    // Lifts the first baseline by half the block's extra height, so lines fontSize apart stay
    // centred as a group.
    y -= ((lines.length - 1) * 0.5f * fontSize);
    // text punches holes into the filled background
    textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

    for (String line : lines) {
      float x = TextLayout.alignHorizontally(0, videoWidth, TextLayout.HorizontalAlign.CENTER, textPaint, line);

      canvas.drawText(line, x, y, textPaint);
      y += fontSize;
    }

    return bitmap;
  }

  private static final float maxTitleHeightPercent = 0.8f;

  @Override
  public void drawPreview(Context context, Canvas c, EffectContext ctx) {
    float aspectRatio = (float) c.getWidth() / c.getHeight();
    Bitmap bitmap = renderText(context, ctx, aspectRatio, c.getWidth());

    Matrix matrix = new Matrix();
    matrix.postTranslate(-bitmap.getWidth() / 2,-bitmap.getHeight() / 2);

    // The scale is the bitmap width over 80% of the canvas width, about 1, since renderText made
    // it that wide.
    float scaleFactor = bitmap.getWidth() / (c.getWidth() * 0.8f);
    matrix.postScale(scaleFactor, scaleFactor);
    matrix.postTranslate(c.getWidth() / 2, c.getHeight() / 2);

    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setFilterBitmap(true);
    // 153 of 255 equals the 0.6 alpha the panels use in the video.
    p.setAlpha(153);

    c.drawBitmap(bitmap, matrix, p);
  }

  @Override
  public void addAnimatedLayer(Context context, VideoTimeline tl, int startFrame, int frames,
                               final EffectContext ctx) {
    float aspectRatio = tl.getAspectRatio();

    // Renders on the first load at the requested sample width and keeps the bitmap until release.
    // If rendering runs out of memory, it records the error and returns null.
    MediaSource source = new MediaSource() {
      private Bitmap bitmap;

      @Override
      public Bitmap getBitmap() {
        return bitmap;
      }

      @Override
      public String getKey() {
        return String.valueOf(hashCode());
      }

      @Override
      public boolean isLoaded() {
        return bitmap != null;
      }

      @Override
      public Bitmap loadBitmap(Context context, int sampleWidth, int sampleHeight) {
        if (bitmap == null) {
          try {
            bitmap = renderText(context, ctx, aspectRatio, sampleWidth);
          } catch (OutOfMemoryError e) {
            setError(LoadError.OUT_OF_MEMORY);
          }
        }
        return bitmap;
      }

      @Override
      public float getAspectRatio(Context context) {
        return aspectRatio;
      }

      @Override
      public void release(Context context) {
        bitmap = null;
      }
    };

    // Slide is 12% of the active span up to 500, the end hold 10% up to 400, and the exit 10% up
    // to 300. For example, 6000 frames give 480, 400, 300 and a stillInterval of 880.
    int activeInterval = Math.min(frames, (int)(4 * 1000));
    int slideInterval = (int)(activeInterval * 0.12f);
    slideInterval = Math.min(500, slideInterval);
    int endStillInterval = (int)(activeInterval * 0.1f);
    endStillInterval = Math.min(400, endStillInterval);
    int outDuration = (int)(activeInterval * 0.1f);
    outDuration = Math.min(300, outDuration);
    final int stillInterval = endStillInterval + slideInterval;

    TimelineLayer tl1 = tl.addMovieClipAtEnd(startFrame, stillInterval);
    tl1.setScaleX(1);
    tl1.setUniformScale(0.5f);
    tl1.setPosition(0, 1f / aspectRatio / 2);

    TimelineLayer tl3 = tl.addSourceClip(source, startFrame, activeInterval);
    tl3.setScaleX(0.8f);
    tl3.setAlpha(0.6f);
    float pos1X = -0.77f / aspectRatio;
    // The panel enters at x 2.5 and reaches x 0 after slideInterval. Its second coordinate is
    // eased to 0 by stillInterval.
    tl3.animatePosition(startFrame, 2.5f, pos1X);
    tl3.animatePosition(startFrame + slideInterval, 0, pos1X, slideInterpolator);
    tl3.animatePosition(startFrame + stillInterval, 0, 0, endInterpolator);

    int endOutStart = startFrame + activeInterval - outDuration;
    int endOutEnd = startFrame + activeInterval;

    // In the last outDuration frames, the panel collapses vertically and fades from 0.6 to 0.2.
    tl3.animateScaleY(endOutStart, 1f);
    tl3.animateScaleY(endOutEnd, 0f);

    tl3.animateAlpha(endOutStart, 0.6f);
    tl3.animateAlpha(endOutEnd, 0.2f);

    // The mirrored copy and its clip last only stillInterval frames, shorter than tl3's
    // activeInterval.
    TimelineLayer tl2 = tl.addMovieClipAtEnd(startFrame, stillInterval);
    tl2.setScaleX(1);
    tl2.setUniformScale(0.5f);
    tl2.setPosition(0, -1f / aspectRatio / 2);

    TimelineLayer tl4 = tl.addSourceClip(source, startFrame, stillInterval);
    tl4.setScaleX(0.8f);
    tl4.setAlpha(0.6f);
    float pos2X = -pos1X;
    tl4.animatePosition(startFrame, 2.5f, pos2X);
    tl4.animatePosition(startFrame + slideInterval, 0, pos2X, slideInterpolator);
    tl4.animatePosition(startFrame + stillInterval, 0, 0, endInterpolator);

    tl.addColorClipAtEnd(startFrame, stillInterval);
  }
}
