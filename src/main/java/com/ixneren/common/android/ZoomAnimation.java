/*
 * Holds a bitmap's start and end centre, rotation and scale, and for any time passed to draw it
 * paints the bitmap at the eased values in between. The setters are called before drawing; scale
 * defaults to 1 at both ends, and centres and rotations default to 0. The time given to draw must
 * come from the same clock as startTime.
 */
package com.ixneren.common.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * Draws a bitmap moving from one centre, rotation and scale to another over a fixed time.
 */
public class ZoomAnimation {
  private final Bitmap bitmap;
  private final long startTime;
  private final int durationMillis;
  private final Interpolator interpolator = new DecelerateInterpolator();
  private final Matrix matrix = new Matrix();
  private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
  private float fromX;
  private float fromY;
  private float toX;
  private float toY;
  private float fromRotation;
  private float toRotation;
  private float fromScale = 1;
  private float toScale = 1;

  public ZoomAnimation(Bitmap bitmap, long startTime, int durationMillis) {
    this.bitmap = bitmap;
    this.startTime = startTime;
    this.durationMillis = durationMillis;
  }

  public void setCenters(float fromX, float fromY, float toX, float toY) {
    this.fromX = fromX;
    this.fromY = fromY;
    this.toX = toX;
    this.toY = toY;
  }

  /**
   * Degrees, from and to.
   */
  public void setRotation(float from, float to) {
    this.fromRotation = from;
    this.toRotation = to;
  }

  /**
   * Bitmap pixels to canvas pixels, from and to.
   */
  public void setScale(float from, float to) {
    this.fromScale = from;
    this.toScale = to;
  }

  /**
   * 0 at the start, 1 once the duration has passed.
   */
  public float getProgress(long now) {
    // A zero or negative duration counts as finished, which also avoids dividing by zero.
    if (durationMillis <= 0) {
      return 1;
    }
    // Clamped to 0..1: with a 400 ms duration, 100 ms after start gives 0.25, and times before the
    // start or past the end give 0 or 1.
    return Math.max(0, Math.min(1, (now - startTime) / (float) durationMillis));
  }

  public void draw(Canvas canvas, long now) {
    if (bitmap == null) {
      return;
    }
    // The decelerating curve moves fast at first: progress 0.25 becomes 1 - 0.75² = 0.4375, so a
    // scale going from 1 to 3 is then 1.875.
    float t = interpolator.getInterpolation(getProgress(now));
    float scale = fromScale + (toScale - fromScale) * t;
    matrix.reset();
    // Order matters: moving the bitmap's centre to the origin makes scaling and rotation happen
    // about that centre, and the last translate then places the centre at the interpolated point.
    matrix.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
    matrix.postScale(scale, scale);
    matrix.postRotate(fromRotation + (toRotation - fromRotation) * t);
    matrix.postTranslate(fromX + (toX - fromX) * t, fromY + (toY - fromY) * t);
    canvas.drawBitmap(bitmap, matrix, paint);
  }
}
