/*
 * Draws a looping two-second animation in which a box from createPaperPath and two touch circles
 * rotate about the view centre while the outline in handPath turns with them. onDraw derives every
 * size from the smaller side of bounds, computes an angle from the elapsed time, and reuses one
 * Path and one Matrix for each shape before invalidate requests the next frame. handPath is
 * static, so the first draw by any instance parses it and all instances then share it.
 */
package com.ixneren.common.android;

import static android.graphics.Path.Direction.CCW;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;

public class OnboardAnimationGestureRotateView extends AnimationBaseView {
  /**
   * Stays all zero until onSizeChanged sees a non-zero size, so earlier frames draw everything at
   * zero size.
   */
  private Rect bounds = new Rect();
  private Path path = new Path();
  private Matrix matrix = new Matrix();

  private static Path handPath;

  public OnboardAnimationGestureRotateView(Context context, AttributeSet attrs) {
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
    int loopDuration = 2000;
    if (animTime < 0) {
      animTime = 0;
    } else {
      // Wraps elapsed time into one loop; 4500 ms elapsed gives 500 ms, so truePhase is 0.25, the
      // sine is 1 and the angle is at the top of the -25 to 20 degree span handed to remap.
      animTime = (int) (animTime % loopDuration);
    }

    float truePhase = animTime / (float) loopDuration;
    float phase = AnimationMath.EasingUtils.remap(-1, 1, (float) Math.sin(truePhase * Math.PI * 2), -25f, 20f);

    createPaperPath(path, boxSize);
    // Rotation is posted before the translation, so the box turns about its own origin and then
    // moves to the centre; the touch circles reuse this matrix and stay attached to the box.
    matrix.reset();
    matrix.postRotate(phase);
    matrix.postTranslate(bounds.exactCenterX(), bounds.exactCenterY());
    path.transform(matrix);

    canvas.drawPath(path, getPaperPaint());

    path.reset();
    path.addCircle(0, 0, touchPointSize, CCW);
    path.addCircle(0.54f * boxSize, -0.58f * boxSize, touchPointSize, CCW);
    path.transform(matrix);
    canvas.drawPath(path, getTouchPointPaint());

    if (handPath == null) {
      initHandPath();
    }

    matrix.reset();
    // Shifting before rotating makes the outline pivot about a point away from its origin, and the
    // 1.1 factor makes it swing slightly further than the box; the shift is in outline units
    // because scaling comes after.
    matrix.postTranslate(0, -.45f);
    matrix.postRotate(phase * 1.1f);
    matrix.postScale(handSize, handSize);
    matrix.postTranslate(bounds.exactCenterX(), bounds.exactCenterY());
    // The two-argument transform writes into path and leaves the shared handPath untouched.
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
    handPath = PathData.parse("M 0.517 1.036 L 0.823 1.015 C 0.823 1.015 0.946 0.84 0.961 0.79 C 0.976 0.739 1 0.564 0.989 0.493 C 0.984 0.461 0.959 0.412 0.938 0.397 C 0.917 0.382 0.885 0.378 0.859 0.408 C 0.847 0.422 0.857 0.48 0.857 0.48 C 0.857 0.48 0.859 0.392 0.825 0.356 C 0.792 0.32 0.784 0.315 0.752 0.318 C 0.72 0.322 0.716 0.333 0.713 0.348 C 0.709 0.363 0.713 0.454 0.713 0.454 C 0.713 0.454 0.722 0.33 0.698 0.296 C 0.673 0.262 0.665 0.248 0.639 0.243 C 0.612 0.238 0.589 0.244 0.577 0.254 C 0.571 0.261 0.562 0.292 0.562 0.3 C 0.562 0.307 0.566 0.373 0.57 0.397 C 0.574 0.422 0.574 0.45 0.574 0.45 M 0.515 1.037 C 0.515 1.037 0.324 0.924 0.27 0.865 C 0.217 0.806 0.11 0.699 0.101 0.659 C 0.093 0.62 0 0.518 0.011 0.487 C 0.023 0.456 0.104 0.426 0.175 0.491 C 0.245 0.556 0.259 0.59 0.259 0.59 L 0.197 0.594 C 0.197 0.594 0.261 0.576 0.293 0.611 C 0.323 0.644 0.363 0.715 0.397 0.69 C 0.431 0.665 0.437 0.579 0.424 0.472 C 0.412 0.368 0.363 0.208 0.363 0.208 L 0.354 0.177 C 0.354 0.177 0.321 0.158 0.315 0.113 C 0.308 0.069 0.345 0 0.397 0.02 C 0.451 0.04 0.5 0.096 0.519 0.166 C 0.519 0.168 0.569 0.344 0.572 0.38 C 0.575 0.417 0.577 0.459 0.577 0.459 ")
        .build();
  }
}
