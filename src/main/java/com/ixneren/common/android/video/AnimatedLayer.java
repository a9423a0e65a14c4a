/*
 * Positions a timed layer on a canvas by building one transform matrix per frame from start and
 * end pairs for scale, rotation, a Y-axis turn, translation and alpha, each eased by its own
 * interpolator. The draw method returns early outside [startTime, endTime) and turns the time into
 * progress. It then asks the subclass for its base transform, adds scale, calls drawContent, adds
 * rotations and translation, and hands the finished matrix and alpha to drawLayer. The setters
 * write both ends of a pair and repeat themselves on each child layer, and most return the layer
 * so calls can be chained.
 */
package com.ixneren.common.android.video;

import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import geometry.Interpolation;

import java.util.List;

/**
 * Basic class for a layer that can be animated with transformation sequences.
 */
public abstract class AnimatedLayer implements Cloneable {

  /**
   * Default easing for every animated property; rotationInterpolator and zoomInterpolator also
   * start as this instance because alphaInterpolator still holds it when their initialisers run.
   */
  private static Interpolator LINEAR = new LinearInterpolator();

  /**
   * Shared by every layer and reset at the start of each draw, so its contents describe only the
   * layer currently being drawn.
   */
  private static Matrix drawMatrix = new Matrix();
  /**
   * Also shared by every layer; the save and restore pair in draw keep its state from piling up
   * across calls.
   */
  private static Camera camera = new Camera();
  private static Matrix cameraMatrix = new Matrix();

  private int startTime;
  private int endTime;
  /**
   * Translation values are fractions of the canvas size, so the default 0.5 places the layer's
   * origin at the canvas centre.
   */
  private float translateXStart = 0.5f;
  private float translateXEnd = 0.5f;
  private float translateYStart = 0.5f;
  private float translateYEnd = 0.5f;
  private Interpolator translateInterpolator = LINEAR;
  private float alphaStart = 1;
  private float alphaEnd = 1;
  private Interpolator alphaInterpolator = LINEAR;
  private float rotationStart = 0;
  private float rotationEnd = 0;
  /**
   * Pivot as a fraction of canvas width and height; both zero means rotation about the current
   * origin.
   */
  private float pivotX = 0;
  private float pivotY = 0;
  private float rotateYStart = 0;
  private float rotateYEnd = 0;
  private Interpolator rotationInterpolator = alphaInterpolator;
  private float zoomStart = 0.5f;
  private float zoomEnd = 0.5f;
  private float stretchXEnd = 1;
  private float stretchYEnd = 1;
  private Interpolator zoomInterpolator = alphaInterpolator;
  private boolean flipped = false;
  private List<AnimatedLayer> children = null;

  /**
   * Negative times are clamped to zero; a layer whose endTime is not above its startTime is never
   * active.
   */
  AnimatedLayer(int startTime, int endTime) {
    this.startTime = Math.max(0, startTime);
    this.endTime = Math.max(0, endTime);
  }

  abstract void applyTransform(Matrix drawMatrix);

  abstract void drawContent(Canvas canvas, Matrix drawMatrix);

  protected abstract void drawLayer(Canvas canvas, float currProgress, Matrix drawMatrix, float alpha, boolean isHq);

  public void draw(Canvas canvas, long t, boolean isHq) {
    if (!isActiveAt(t)) {
      return;
    }

    drawMatrix.reset();

    // isActiveAt guarantees startTime <= t < endTime, so the divisor is positive and progress lies
    // in [0, 1); e.g. startTime 1000, endTime 3000, t 2000 gives 0.5.
    float progress = (float) (t - startTime) / (endTime - startTime);

    // The subclass transform goes first, so every scale, rotation and translation below is applied
    // on top of it.
    applyTransform(drawMatrix);
    
    float zoom = zoomStart;
    float scaleY = zoom;
    // With no zoom change and both stretch values at 1 the interpolator is skipped and zoomStart
    // is used as is; e.g. zoomStart 0.5 and zoomEnd 1 at eased progress 0.5 give zoom 0.75.
    if (zoomEnd != zoomStart || stretchXEnd != 1 || stretchYEnd != 1) {
      float zoomProgress = zoomInterpolator.getInterpolation(progress);
      if (zoomEnd != zoomStart) {
        zoom = Interpolation.remap(0, 1, zoomProgress, zoomStart, zoomEnd);
      }
      scaleY = zoom;
      if (stretchXEnd != 1 || stretchYEnd != 1) {
        // the stretch only affects the vertical scale and follows linear progress
        scaleY = zoom * Interpolation.remap(0, 1, progress, stretchXEnd, stretchYEnd);
      }
    }
    
    // Flipping negates only the horizontal scale, mirroring the layer about its own origin before
    // it is rotated and moved into place.
    float scaleX = flipped ? -zoom : zoom;
    drawMatrix.postScale(scaleX, scaleY);

    // drawContent receives the matrix after scaling but before rotation and translation are added.
    drawContent(canvas, drawMatrix);

    float rotation = rotationStart;
    if (rotationEnd != rotation) {
      float rotationProgress = rotationInterpolator.getInterpolation(progress);
      rotation = Interpolation.remap(0, 1, rotationProgress, rotationStart, rotationEnd);
    }
    if (rotation != 0) {
      // Pivot fractions become pixels: pivotX 0.5 on a 1080-pixel-wide canvas rotates about x =
      // 540.
      if (pivotX != 0 || pivotY != 0) {
        drawMatrix.postRotate(rotation, pivotX * canvas.getWidth(), pivotY * canvas.getHeight());
      } else {
        drawMatrix.postRotate(rotation);
      }
    }
    
    // The Y-axis turn reuses rotationInterpolator and runs whenever either end is non-zero.
    if (rotateYStart != 0 || rotateYEnd != 0) {
      float rotateYProgress = rotationInterpolator.getInterpolation(progress);
      float rotateY = Interpolation.remap(0, 1, rotateYProgress, rotateYStart, rotateYEnd);
      camera.save();
      float height = canvas.getWidth() * 0.5f;
      // Depth is the sine of the angle times half the canvas width, so 0 degrees adds no depth and
      // 90 degrees on a 1080-wide canvas adds 540.
      float z = Math.abs((float) Math.sin(Math.toRadians(rotateY))) * height;
      camera.translate(0, 0, z);
      camera.rotateY(rotateY);
      camera.getMatrix(cameraMatrix);
      // restore undoes the translate and rotate on the shared camera, so the next draw starts from
      // the same camera state.
      camera.restore();
      drawMatrix.postConcat(cameraMatrix);
    }

    float translateX = translateXStart;
    if (translateXEnd != translateXStart) {
      float translateProgress = translateInterpolator.getInterpolation(progress);
      translateX = Interpolation.remap(0, 1, translateProgress, translateXStart, translateXEnd);
    }

    float translateY = translateYStart;
    if (translateYEnd != translateYStart) {
      float translateProgress = translateInterpolator.getInterpolation(progress);
      translateY = Interpolation.remap(0, 1, translateProgress, translateYStart, translateYEnd);
    }
    // Translation is applied last and in pixels: 0.5 on a 1920-pixel-high canvas puts y at 960.
    float x = translateX * canvas.getWidth();
    float y = translateY * canvas.getHeight();
    drawMatrix.postTranslate(x, y);

    float alpha = alphaStart;
    // Only an animated alpha is clamped to 0..1; a constant alphaStart is passed on unchanged.
    if (alphaEnd != alphaStart) {
      float alphaProgress = alphaInterpolator.getInterpolation(progress);
      alpha = Interpolation.remap(0, 1, alphaProgress, alphaStart, alphaEnd);
      alpha = Interpolation.clamp(alpha, 0, 1);
    }

    drawLayer(canvas, progress, drawMatrix, alpha, isHq);
  }

  public int getEndTime() {
    return endTime;
  }

  public int getStartTime() {
    return startTime;
  }

  /**
   * Compares each property's start with its end, and the two stretch values with each other;
   * TimelineRenderer relies on a true result to reuse the previous frame.
   */
  public boolean isStatic() {
    return translateXStart == translateXEnd && translateYStart == translateYEnd && alphaStart == alphaEnd && rotationStart == rotationEnd && rotateYStart == rotateYEnd && zoomStart == zoomEnd && stretchXEnd == stretchYEnd;
  }
  
  public boolean isActiveAt(long t) {
    // Half-open interval: a layer ending at 3000 is not drawn at t = 3000.
    return t >= startTime && t < endTime;
  }

  /**
   * Sets both ends to one value, making alpha constant; the same value is applied to each child
   * layer when a child list is present.
   */
  public AnimatedLayer setAlphaStart(float alpha) {
    alphaEnd = alphaStart = alpha;

    if (children != null) {
      for (AnimatedLayer child : children) {
        child.setAlphaStart(alpha);
      }
    }

    return this;
  }
  
  public AnimatedLayer setAlphaRange(float a, float b) {
    alphaStart = a;
    alphaEnd = b;
    
    if (children != null) {
      for (AnimatedLayer child : children) {
        child.setAlphaRange(a, b);
      }
    }

    return this;
  }

  /**
   * Unlike the other setters this returns nothing, so it cannot be chained.
   */
  public void setFlipped(boolean flipped) {
    this.flipped = flipped;
    if (children != null) {
      for (AnimatedLayer child : children) {
        child.setFlipped(flipped);
      }
    }
  }

  public AnimatedLayer setTranslationStart(float x, float y) {
    translateXEnd = translateXStart = x;
    translateYEnd = translateYStart = y;

    if (children != null) {
      for (AnimatedLayer child : children) {
        child.setTranslationStart(x, y);
      }
    }

    return this;
  }

  public AnimatedLayer setTranslationRange(float startX, float startY, float endX, float endY) {
    translateXStart = startX;
    translateYStart = startY;
    translateXEnd = endX;
    translateYEnd = endY;

    if (children != null) {
      for (AnimatedLayer child : children) {
        child.setTranslationRange(startX, startY, endX, endY);
      }
    }

    return this;
  }

  /**
   * Also replaces the translation interpolator, which the range-only setter leaves in place.
   */
  public AnimatedLayer setTranslation(float startX, float startY, float endX, float endY, Interpolator interpolator) {
    translateXStart = startX;
    translateYStart = startY;
    translateXEnd = endX;
    translateYEnd = endY;
    translateInterpolator = interpolator;

    if (children != null) {
      for (AnimatedLayer child : children) {
        child.setTranslation(startX, startY, endX, endY, interpolator);
      }
    }

    return this;
  }

  public AnimatedLayer setRotation(float rotation) {
    rotationEnd = rotationStart = rotation;

    if (children != null) {
      for (AnimatedLayer child : children) {
        child.setRotation(rotation);
      }
    }

    return this;
  }

  public AnimatedLayer setRotationRange(float startRotationDeg, float endRotationDeg) {
    rotationStart = startRotationDeg;
    rotationEnd = endRotationDeg;

    if (children != null) {
      for (AnimatedLayer child : children) {
        child.setRotationRange(startRotationDeg, endRotationDeg);
      }
    }

    return this;
  }

  public AnimatedLayer setRotationWithInterpolator(float startRotationDeg, float endRotationDeg, Interpolator interpolator) {
    rotationStart = startRotationDeg;
    rotationEnd = endRotationDeg;
    rotationInterpolator = interpolator;

    if (children != null) {
      for (AnimatedLayer child : children) {
        child.setRotationWithInterpolator(startRotationDeg, endRotationDeg, interpolator);
      }
    }

    return this;
  }
  
  /**
   * Angles are in degrees for the Y-axis turn; they share rotationInterpolator with the in-plane
   * rotation.
   */
  public AnimatedLayer setRotateY(float rotationDeg0, float rotationDeg1) {
    rotateYStart = rotationDeg0;
    rotateYEnd = rotationDeg1;
    
    if (children != null) {
      for (AnimatedLayer child : children) {
        child.setRotateY(rotationDeg0, rotationDeg1);
      }
    }
    
    return this;
  }

  /**
   * Resets both stretch values to 1, so a zoom set here removes any vertical stretch.
   */
  public AnimatedLayer setZoom(float zoom) {
    zoomEnd = zoomStart = zoom;
    stretchXEnd = 1;
    stretchYEnd = 1;
    
    if (children != null) {
      for (AnimatedLayer child : children) {
        child.setZoom(zoom);
      }
    }
    return this;
  }

  public AnimatedLayer setZoomRange(float zoomStart, float zoomEnd) {
    this.zoomStart = zoomStart;
    this.zoomEnd = zoomEnd;
    stretchXEnd = 1;
    stretchYEnd = 1;
    
    if (children != null) {
      for (AnimatedLayer child : children) {
        child.setZoomRange(zoomStart, zoomEnd);
      }
    }
    return this;
  }

  // The collage promo's names for the setters above.

  public AnimatedLayer setWidth(float width) {
    // Width is the zoom factor, and a zoom set this way stays constant over the layer's lifetime.
    return setZoom(width);
  }

  public AnimatedLayer animateWidth(float widthStart, float widthEnd) {
    return setZoomRange(widthStart, widthEnd);
  }

  public AnimatedLayer setPosition(float x, float y) {
    return setTranslationStart(x, y);
  }

  public AnimatedLayer animatePosition(float startX, float startY, float endX, float endY) {
    return setTranslationRange(startX, startY, endX, endY);
  }

  public AnimatedLayer animatePositionWithInterpolator(float startX, float startY, float endX, float endY,
      Interpolator interpolator) {
    return setTranslation(startX, startY, endX, endY, interpolator);
  }

  public AnimatedLayer animateOpacity(float a, float b) {
    return setAlphaRange(a, b);
  }

  public AnimatedLayer animateRotation(float startRotationDeg, float endRotationDeg) {
    return setRotationRange(startRotationDeg, endRotationDeg);
  }

  public AnimatedLayer animateRotationWithInterpolator(float startRotationDeg, float endRotationDeg,
      Interpolator interpolator) {
    return setRotationWithInterpolator(startRotationDeg, endRotationDeg, interpolator);
  }
}
