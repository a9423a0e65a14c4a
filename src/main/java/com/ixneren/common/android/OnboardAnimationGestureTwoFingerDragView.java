/*
 * Draws a looping 1.5-second animation of a box from createPaperPath being moved from side to side
 * together with an outline and two touch circles. onDraw splits the loop into three stages: before
 * 0.15 the outline's vertical offset shrinks to zero, from 0.15 to 0.85 box, circles and outline
 * swing sideways together, and after 0.85 the offset grows again. Sizes come from the smaller side
 * of bounds, set by onSizeChanged; handPath is parsed once into a static shared by all instances,
 * and invalidate requests the next frame.
 */
package com.ixneren.common.android;

import static android.graphics.Path.Direction.CCW;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;

public class OnboardAnimationGestureTwoFingerDragView extends AnimationBaseView {
  private Rect bounds = new Rect();
  private Path path = new Path();
  private Matrix matrix = new Matrix();

  private static Path handPath;

  public OnboardAnimationGestureTwoFingerDragView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    float boundMinSize = Math.min(bounds.width(), bounds.height());
    float handSize = 0.36f * boundMinSize;
    float boxSize = 0.25f * boundMinSize;
    float touchPointSize = 0.05f * boundMinSize;

    long animTime = System.currentTimeMillis() - getAnimationStartTime();
    int loopDuration = 1500;
    if (animTime < 0) {
      animTime = 0;
    } else {
      animTime = (int) (animTime % loopDuration);
    }

    float truePhase = animTime / (float) loopDuration;

    float xOff = 0;
    float yOff = 0;
    boolean drawTouchpoints = false;

    // In the end stages only the outline moves; yOff is a quarter of boxSize at the loop's edges
    // and zero at 0.15 and 0.85, so both stages meet the middle stage without a jump.
    if (truePhase < .15f) {
      float trueAmount = AnimationMath.EasingUtils.remap(0, .15f, truePhase, 1, 0);
      yOff = trueAmount * boxSize * .25f;
    } else if (truePhase > .85f) {
      float trueAmount2 = AnimationMath.EasingUtils.remap(.85f, 1f, truePhase, 0, 1);
      yOff = trueAmount2 * boxSize * .25f;
    } else {
      float trueAmount = AnimationMath.EasingUtils.remap(.15f, .85f, truePhase, 0, 1);
      drawTouchpoints = true;
      // One full sine period across the middle stage swings the offset out to 0.6 boxSize, across
      // and back; at truePhase 0.325 the stage is a quarter through, so xOff is 0.6 boxSize, and
      // at 0.5 it is back to 0.
      xOff = (float) Math.sin(2 * Math.PI * trueAmount) * .6f * boxSize;
    }

    createPaperPath(path, boxSize);
    matrix.reset();
    matrix.postTranslate(bounds.exactCenterX(), bounds.exactCenterY());
    // The box takes the offsets only in the middle stage, so it stays centred while the outline
    // moves alone; yOff is zero in that stage, so the box moves only sideways.
    if (drawTouchpoints) {
      matrix.postTranslate(xOff, yOff);
    }
    path.transform(matrix);

    canvas.drawPath(path, getPaperPaint());

    if (drawTouchpoints) {
      matrix.reset();
      matrix.postTranslate(bounds.exactCenterX() + xOff, bounds.exactCenterY() + yOff);

      path.reset();
      path.addCircle(0, 0, touchPointSize, CCW);
      // The second circle sits at (0.3, -0.16) times boxSize from the first, and both follow the
      // same offset as the box.
      path.addCircle(0.3f * boxSize, -0.16f * boxSize, touchPointSize, CCW);
      path.transform(matrix);
      canvas.drawPath(path, getTouchPointPaint());

    }

    if (handPath == null) {
      initHandPath();
    }

    matrix.reset();
    // The shift is posted before the scale, so it is measured in outline units and becomes 0.28
    // and 0.1 of handSize; the outline then follows xOff and yOff in every stage.
    matrix.postTranslate(-.28f, -.1f);
    matrix.postScale(handSize, handSize);
    matrix.postTranslate(bounds.exactCenterX() + xOff, bounds.exactCenterY() + yOff);
    handPath.transform(matrix, path);
    canvas.drawPath(path, getHandFillPaint());
    canvas.drawPath(path, getStrokePaint());

    invalidate();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    if (w != 0 && h != 0) {
      bounds.top    = 0;
      bounds.left   = 0;
      bounds.bottom = h;
      bounds.right  = w;
    }
  }

  private void initHandPath() {
    handPath = PathData.parse("M 0.403 1.26 L 0.757 1.263 C 0.757 1.263 0.823 1.107 0.846 1.077 C 0.869 1.047 0.908 0.971 0.928 0.929 C 0.948 0.887 1 0.638 0.957 0.578 C 0.915 0.519 0.839 0.533 0.82 0.555 C 0.802 0.577 0.804 0.615 0.804 0.615 C 0.804 0.615 0.819 0.496 0.787 0.47 C 0.755 0.444 0.731 0.431 0.688 0.44 C 0.645 0.449 0.625 0.475 0.625 0.508 C 0.625 0.541 0.635 0.614 0.635 0.614 C 0.635 0.614 0.597 0.104 0.546 0.037 C 0.521 0 0.467 0.002 0.445 0.031 C 0.416 0.068 0.443 0.446 0.443 0.486 C 0.444 0.527 0.449 0.634 0.449 0.634 C 0.449 0.634 0.429 0.367 0.416 0.281 C 0.402 0.2 0.392 0.079 0.317 0.074 C 0.242 0.068 0.247 0.22 0.25 0.344 C 0.252 0.468 0.267 0.701 0.271 0.732 C 0.274 0.763 0.303 0.817 0.303 0.817 C 0.303 0.817 0.16 0.626 0.114 0.617 C 0.069 0.607 0.033 0.62 0.02 0.65 C 0.006 0.681 0 0.743 0.032 0.782 C 0.065 0.821 0.216 0.954 0.252 1.002 C 0.288 1.05 0.402 1.254 0.402 1.254 L 0.403 1.26 Z")
        .build();
  }
}
