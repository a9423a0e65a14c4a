/*
 * Sets the GL scissor box for a timed layer. A full-frame layer always clips to the whole view.
 * Any other layer acts only while active at the frame, and sizes and places the box from its
 * progress-dependent scale and center. Preferred size and masks are not supported and throw.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.opengl.GLES20;

import geometry.Interpolation;

public class ScissorLayer extends TimelineLayer {
  private float[] center = new float[2];
  private boolean fullFrame = false;

  private ScissorLayer(int startTime, int endTime) {
    super(startTime, endTime);
  }

  public static ScissorLayer create(int startTime, int widthInSeconds) {
    return new ScissorLayer(startTime, startTime + widthInSeconds);
  }

  public static ScissorLayer createFullFrame(
      int startTime, int widthInSeconds) {
    ScissorLayer result = create(startTime, widthInSeconds);
    result.fullFrame = true;
    return result;
  }

  void applyScissor(int viewWidth, int viewHeight, int frame) {
    if (fullFrame) {
      GLES20.glScissor(0, 0, viewWidth, viewHeight);
    } else if (isActive(frame)) {
      float progress = getProgress(frame);
      float scaleX = getScaleXFor(progress);
      // The Y scale is multiplied by the X scale, so the height factor is relative to the width
      // factor.
      float scaleY = getScaleYFor(progress) * scaleX;

      fillPosition(progress, center);

      int w = viewWidth;
      int h = viewHeight;
      float viewRatio = h/ (float)w;

      int sx = Math.round(w * scaleX);
      // w / (w / h) equals h, so sy is the view height times scaleY; a 720 px tall view with
      // scaleY 0.5 gives 360.
      int sy = Math.round(w / (w / (float) h) * scaleY);

      // The center's x maps from -1..1 to 0..w, and its y from -viewRatio..viewRatio to 0..h; an x
      // of 0 lands at w/2.
      float left =  Interpolation.remap(-1, 1, center[0], 0,  w);
      float bottom =  Interpolation.remap(-viewRatio, viewRatio, center[1], 0,  h);

      // The box is centered on the point. An edge past 0 is cut, and the size shrinks by the
      // overhang: x -30 with sx 200 becomes x 0 with sx 170.
      float x = (int) left - sx / 2;
      if (x < 0) {
        sx += x;
        x = 0;
      }
      float y = (int) bottom - sy / 2;
      if (y < 0) {
        sy += y;
        y = 0;
      }
      x = (int) Math.max(0, x);
      GLES20.glScissor((int) x, (int) y, sx, sy);
    }
  }

  @Override
  public float getPreferredSize(Context context) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void addEffect(MaskTrack mask, int startTime) {
    throw new UnsupportedOperationException("Can not set mask to object of type: " + getClass().getSimpleName());
  }
}
