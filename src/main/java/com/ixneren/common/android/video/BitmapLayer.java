/*
 * Draws a bitmap from a MediaSource as a timed layer. applyTransform shifts the matrix so the
 * bitmap's center sits at the origin, drawContent post-scales it so the bitmap width matches the
 * canvas width, and drawLayer paints through that matrix with the given alpha and filtering. Each
 * step returns early when the source yields no bitmap.
 */
package com.ixneren.common.android.video;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public class BitmapLayer extends AnimatedLayer {
  /**
   * Shared by every instance, so alpha and filtering are set again before each draw.
   */
  private static Paint paint = new Paint();

  private MediaSource source;

  protected BitmapLayer(MediaSource source, int startTime, int endTime) {
    super(startTime, endTime);
    this.source = source;
  }

  public static BitmapLayer create(MediaSource source,
      int startTime, int widthInSeconds) {

    return new BitmapLayer(source, startTime, startTime + widthInSeconds);
  }

  @Override
  protected void applyTransform(Matrix matrix) {
    Bitmap icon = source.getBitmap();
    if (icon == null) {
      return;
    }
    matrix.postTranslate(-0.5f * icon.getWidth(), -0.5f * icon.getHeight());
  }

  @Override
  protected void drawContent(Canvas canvas, Matrix matrix) {
    Bitmap icon = source.getBitmap();
    if (icon == null) {
      return;
    }
    int w = icon.getWidth();
    int iw = canvas.getWidth();
    // Example: a 200 px wide bitmap on a 1080 px canvas gives a scale of 5.4 on both axes, which
    // keeps the aspect ratio.
    float s = iw / (float) w;
    matrix.postScale(s, s);
  }

  @Override
  protected void drawLayer(Canvas canvas, float progress,
      Matrix matrix, float alpha, boolean filter) {

    if (source == null) {
      return;
    }
    Bitmap bitmap = source.getBitmap();
    if (bitmap == null) {
      return;
    }
    // Alpha in 0..1 maps to the Paint range 0..255; 0.5 gives 127.
    paint.setAlpha((int) (alpha * 255));
    paint.setFilterBitmap(filter);
    canvas.drawBitmap(bitmap, matrix, paint);
  }

  public MediaSource getSource() {
    return source;
  }
}
