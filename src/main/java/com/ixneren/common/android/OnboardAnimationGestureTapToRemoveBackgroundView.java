/*
 * Draws a looping two-second animation split by phase into four stages: up to 0.3 the outline
 * moves into place, from 0.3 to 0.4 a touch circle is shown, from 0.4 to 0.8 a filled rectangle
 * behind a grey shape shrinks away, and after 0.8 the outline moves back while the rectangle fades
 * in. The grey shape and rectangle are built once in static fields on first draw and drawn through
 * a matrix that scales their unit values by the smaller side of bounds and centres them. The
 * outline from OnboardAnimationGestureDragView.createHandPath is cached statically too, and
 * invalidate requests the next frame.
 */
package com.ixneren.common.android;

import static android.graphics.Path.Direction.CCW;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;

public class OnboardAnimationGestureTapToRemoveBackgroundView extends AnimationBaseView {

  private Rect bounds = new Rect();
  private Path path = new Path();
  private Matrix matrix = new Matrix();
  private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  private static Path tapShapePath;
  /**
   * Shared by every instance and filled by initPaths; its y1 of -0.5 and y2 of 0.1 bound the
   * vertical shrink in onDraw.
   */
  private static AnimationMath.Rect2 backgroundRect = new AnimationMath.Rect2();
  private static Path handOutlinePath = null;

  public OnboardAnimationGestureTapToRemoveBackgroundView(Context context, AttributeSet attrs) {
    super(context, attrs);

    initPaint(context);
  }

  private void initPaint(Context context) {
    fillPaint.setStyle(Paint.Style.FILL);
  }

  private void initPaths() {
    tapShapePath = new Path();
    tapShapePath.addCircle(0, -0.19999999f, 0.16f, CCW);
    tapShapePath.moveTo(-0.3f, 0.100000024f);
    tapShapePath.quadTo(-0.15f, 2.2351742e-08f, 0, 2.2351742e-08f);
    tapShapePath.quadTo(0.15f, 2.2351742e-08f, 0.3f, 0.100000024f);
    tapShapePath.close();

    backgroundRect.set(-.3f, -.5f, .3f, 0.100000024f);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    float boundMinSize = Math.min(bounds.width(), bounds.height());
    float handSize = 0.36f * boundMinSize;
    float touchPointSize = 0.05f * boundMinSize;

    if (tapShapePath == null) {
      initPaths();
    }

    long animTime = System.currentTimeMillis() - getAnimationStartTime();
    int loopDuration = 2000;
    if (animTime < 0) {
      animTime = 0;
    } else {
      animTime = (int) (animTime % loopDuration);
    }
    float phase = animTime / (float) loopDuration;

    // These offsets are in pixels, already scaled by boundMinSize, and are added to the centre
    // when placing the touch circle and the outline.
    float leftRightPos = -.18f * boundMinSize;
    float upDownPos = -.4f * boundMinSize;
    float upDownTarget = .15f * boundMinSize;
    int touchAlpha = 255;
    boolean drawTouchPoint = false;

    float backgroundNegOffsetFactor = 1;

    if (phase <= .3f) {
      // In the first stage the horizontal offset goes from -0.4 to -0.18 of boundMinSize and the
      // vertical one from 0.15 to -0.4; the last stage passes the same pairs in reverse, so the
      // motion retraces itself.
      leftRightPos = AnimationMath.EasingUtils.remap(0, .3f, phase, upDownPos, leftRightPos);
      upDownPos = AnimationMath.EasingUtils.remap(0, .3f, phase, upDownTarget, upDownPos);
    } else if (phase <= .4f) {
      drawTouchPoint = true;
    } else if(phase <= .8f) {
      // Runs from 1 at phase 0.4 down to -0.2 at 0.8, so the rectangle reaches zero height before
      // the stage ends and the check below skips it for the rest of the stage.
      backgroundNegOffsetFactor = AnimationMath.EasingUtils.remap(.4f, .8f, phase, 1, -.2f);
    } else {
      leftRightPos = AnimationMath.EasingUtils.remap(.8f, 1f, phase, leftRightPos, upDownPos);
      upDownPos = AnimationMath.EasingUtils.remap(.8f, 1f, phase, upDownPos, upDownTarget);
      touchAlpha = (int) AnimationMath.EasingUtils.remap(.8f, 1f, phase, 0, 255);
    }

    matrix.reset();
    matrix.postScale(boundMinSize, boundMinSize);
    matrix.postTranslate(bounds.exactCenterX(), bounds.exactCenterY());

    if (backgroundNegOffsetFactor > 0) {
      // A factor of 1 puts the top edge at y1, the full rectangle, and 0 puts it at y2, zero
      // height; a factor of 0.5 places the top midway, at -0.2.
      float backgroundOffsetY = AnimationMath.EasingUtils.remap(1, 0, backgroundNegOffsetFactor, backgroundRect.y1, backgroundRect.y2);
      path.reset();
      path.addRect(backgroundRect.x1, backgroundOffsetY, backgroundRect.x2, backgroundRect.y2, CCW);
      fillPaint.setColor(0xFF355984);
      // touchAlpha is below 255 only in the last stage, where it rises from 0 so the rectangle
      // fades back in; the setColor calls restore full alpha, so the grey shape is never faded.
      if (touchAlpha < 255) {
        fillPaint.setAlpha(touchAlpha);
      }
      path.transform(matrix);
      canvas.drawPath(path, fillPaint);
    }

    tapShapePath.transform(matrix, path);
    fillPaint.setColor(0xFF808080);
    canvas.drawPath(path, fillPaint);

    if (drawTouchPoint) {
      // Touch point
      matrix.reset();
      matrix.postTranslate(bounds.exactCenterX() + leftRightPos, bounds.exactCenterY() + upDownPos);
      path.reset();
      path.addCircle(0, 0, touchPointSize, CCW);
      path.transform(matrix);
      canvas.drawPath(path, getTouchPointPaint());
    }

    // Hand outline
    if (handOutlinePath == null) {
      handOutlinePath = OnboardAnimationGestureDragView.createHandPath();
    }
    matrix.reset();
    matrix.postTranslate(-0.28f, 0);
    matrix.postScale(handSize, handSize);
    matrix.postTranslate(bounds.exactCenterX() + leftRightPos, bounds.exactCenterY() + upDownPos);
    // Writes the transformed outline into path, leaving the cached handOutlinePath unchanged.
    handOutlinePath.transform(matrix, path);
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
}
