/*
 * Draws a centred filled shape that is a right-pointing triangle in the PLAY state and a square in
 * STOP, and animates between them over 220 ms by moving two corners and rotating the path.
 * setState starts the animation; draw reads the clock on each call and invalidates itself until
 * the 220 ms have passed.
 */
package com.ixneren.common.android.video;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import geometry.Interpolation;

public class PlayPauseDrawable extends Drawable {

  public static enum PlayState {
    PLAY,
    STOP
  }
  ;

  private PlayState state = PlayState.PLAY;
  private int color = Color.WHITE;
  private int alpha = 255;
  private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Path path = new Path();
  private Matrix m = new Matrix();

  private float halfSize;

  private long animationStartTime = 0;

  @Override
  public void setBounds(int left, int top, int right, int bottom) {
    super.setBounds(left, top, right, bottom);
    float w = right - left;
    float h = bottom - top;
    // The shape's half-width is 36% of the smaller side, e.g. 28.8 for 100 by 80 bounds.
    halfSize = 0.36f * Math.min(w, h);
  }

  @Override
  public void setBounds(Rect bounds) {
    super.setBounds(bounds);

    float w = bounds.width();
    float h = bounds.height();
    halfSize = 0.36f * Math.min(w, h);

  }

  public PlayPauseDrawable() {
    paint.setStyle(Paint.Style.FILL);
  }

  public PlayState getPlayState() {
    return state;
  }

  public void setState(PlayState state) {
    if (state == this.state) {
      return;
    }

    this.state = state;

    // A state change during a running animation cancels it, so the new shape appears at once
    // instead of restarting the morph.
    if (animationStartTime != 0) {
      animationStartTime = 0;
    } else {
      animationStartTime = System.currentTimeMillis();
    }
    
    invalidateSelf();
  }

  @Override
  public void draw(Canvas canvas) {
    Rect bounds = getBounds();
    int width = bounds.width();
    int height = bounds.height();
    if (width == 0 || height == 0) {
      return;
    }

    int cx = bounds.centerX();
    int cy = bounds.centerY();

    float h0 = halfSize, h1 = halfSize;
    float s0 = 0;
    // In PLAY the right edge collapses to a point and the left edge moves in by 30% of the
    // half-size.
    if (state == PlayState.PLAY) {
      h1 = 0;
      s0 = h0 * 0.3f;
    }

    path.reset();
    path.moveTo(cx - halfSize + s0, cy - halfSize);

    int time = -1;
    if (animationStartTime != 0) {
      time = (int) (System.currentTimeMillis() - animationStartTime);
      if (time >= 220) {
        animationStartTime = 0;
      } else {
        if (state == PlayState.PLAY) {
          h1 = Interpolation.remap(0, 220, time, halfSize, 0);
        } else {
          h1 = Interpolation.remap(0, 220, time, 0, halfSize);
        }
        invalidateSelf();
      }
    }

    path.lineTo(cx + halfSize, cy - h1);
    // With h1 at 0 the two right-hand corners coincide, so only one point is added.
    if (h1 != 0) {
      path.lineTo(cx + halfSize, cy + h1);
    }
    path.lineTo(cx - halfSize + s0, cy + halfSize);
    path.close();

    if (animationStartTime != 0) {
      float angle;
      if (state == PlayState.PLAY) {
        // During the morph to PLAY the path turns from -90 to 0 degrees about the centre; towards
        // STOP it turns from 0 to 90.
        angle = Interpolation.remap(0, 220, time, -90, 0);
      } else {
        angle = Interpolation.remap(0, 220, time, 0, 90);
      }
      m.reset();
      m.postRotate(angle, cx, cy);
      path.transform(m);
    }

    paint.setColor(color);
    // The colour's own alpha is scaled by the drawable alpha: 255 and 128 give 128.
    paint.setAlpha(Color.alpha(color) * alpha / 255);
    canvas.drawPath(path, paint);
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }

  @Override
  public void setAlpha(int alpha) {
    this.alpha = alpha;
  }

  @Override
  public void setColorFilter(ColorFilter cf) {
  }

}
