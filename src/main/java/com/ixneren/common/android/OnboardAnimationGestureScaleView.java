/*
 * Draws a looping two-second animation in which a box from createPaperPath and two touch circles
 * scale about the view centre between 1 and 1.25 times, while an outline is rebuilt every frame
 * with its second subpath bent in step with that scale. Sizes come from the smaller side of
 * bounds, which onSizeChanged sets once the view has a non-zero size. One Path and one Matrix are
 * reused for the box, the circles and the outline in that order, and invalidate at the end
 * requests the next frame.
 */
package com.ixneren.common.android;

import static android.graphics.Path.Direction.CCW;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;

public class OnboardAnimationGestureScaleView extends AnimationBaseView {
  private Rect bounds = new Rect();
  private Path path = new Path();
  private Matrix matrix = new Matrix();


  public OnboardAnimationGestureScaleView(Context context, AttributeSet attrs) {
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
      animTime = (int) (animTime % loopDuration);
    }

    float truePhase = animTime / (float) loopDuration;
    // Over one loop the sine runs from 0 up to 1, down to -1 and back, and remap is handed its -1
    // to 1 range with the scale span 1 to 1.25; at 500 ms into the loop the sine is 1, the top of
    // that span.
    float phase = AnimationMath.EasingUtils.remap(-1, 1, (float) Math.sin(truePhase * Math.PI * 2), 1f, 1.25f);

    createPaperPath(path, boxSize);

    matrix.reset();
    matrix.postScale(phase, phase);
    matrix.postTranslate(bounds.exactCenterX(), bounds.exactCenterY());
    path.transform(matrix);

    canvas.drawPath(path, getPaperPaint());

    path.reset();
    // The circles sit at (-0.125, 0.175) and (0.1, -0.1) times boxSize and go through the same
    // scaling matrix, so they spread apart as the box grows.
    path.addCircle(-0.5f * 0.5f * boxSize, 0.7f * 0.5f * boxSize, touchPointSize, CCW);
    path.addCircle(0.4f * 0.5f * boxSize, -.4f * .5f * boxSize, touchPointSize, CCW);
    path.transform(matrix);
    canvas.drawPath(path, getTouchPointPaint());

    // Feeds the current scale back through remap to get an offset between -0.025 and 0.045 in
    // outline units, which is applied below to points of the second subpath.
    float rotationMagnitude = AnimationMath.EasingUtils.remap(1f, 1.25f, phase, -0.025f, 0.045f);
    path.reset();
    // The first subpath uses fixed coordinates, so it is identical on every frame.
    path.moveTo(0.517f, 1.036f);
    path.lineTo(0.823f, 1.015f);
    path.cubicTo(0.823f, 1.015f, 0.946f, 0.840f, 0.961f, 0.79f);
    path.cubicTo(0.976f, 0.739f, 1f, 0.564f, 0.989f, 0.493f);
    path.cubicTo(0.984f, 0.461f, 0.959f, 0.412f, 0.938f, 0.397f);
    path.cubicTo(0.917f, 0.382f, 0.885f, 0.378f, 0.859f, 0.408f);
    path.cubicTo(0.847f, 0.422f, 0.857f, 0.480f, 0.857f, 0.480f);
    path.cubicTo(0.857f, 0.480f, 0.859f, 0.392f, 0.825f, 0.356f);
    path.cubicTo(0.792f, 0.320f, 0.784f, 0.315f, 0.752f, 0.318f);
    path.cubicTo(0.720f, 0.322f, 0.716f, 0.333f, 0.713f, 0.348f);
    path.cubicTo(0.709f, 0.363f, 0.713f, 0.454f, 0.713f, 0.454f);
    path.cubicTo(0.713f, 0.454f, 0.722f, 0.330f, 0.698f, 0.296f);
    path.cubicTo(0.673f, 0.262f, 0.665f, 0.248f, 0.639f, 0.243f);
    path.cubicTo(0.612f, 0.238f, 0.589f, 0.244f, 0.577f, 0.254f);
    path.cubicTo(0.571f, 0.261f, 0.562f, 0.292f, 0.562f, 0.300f);
    path.cubicTo(0.562f, 0.307f, 0.566f, 0.373f, 0.570f, 0.397f);
    path.cubicTo(0.574f, 0.422f, 0.574f, 0.450f, 0.574f, 0.450f);

    // f, g and h are 0.4, 0.5 and 0.75 of the offset, so each point of the second subpath moves by
    // its own share, from none at (0.293, 0.611) and the next segment up to the full value where
    // rotationMagnitude is used directly.
    float f = rotationMagnitude * .4f;
    float g = rotationMagnitude * .5f;
    float h = rotationMagnitude * .75f;

    path.moveTo(0.515f, 1.037f);
    // Points before the unshifted segment move by (-offset, +offset) and points after it by
    // (+offset, -offset), so the two stretches move in opposite diagonal directions as the scale
    // changes.
    path.cubicTo(0.515f - f, 1.037f + f, 0.324f - f, 0.924f + f, 0.270f - f, 0.865f + f);
    path.cubicTo(0.217f - g, 0.806f + g, 0.110f - g, 0.699f + g, 0.101f - g, 0.659f + g);
    path.cubicTo(0.093f - rotationMagnitude, 0.620f + rotationMagnitude, 0 - rotationMagnitude, 0.518f + rotationMagnitude, 0.011f - rotationMagnitude, 0.487f + rotationMagnitude);
    path.cubicTo(0.023f - rotationMagnitude, 0.456f + rotationMagnitude, 0.104f - h, 0.426f + h, 0.175f - g, 0.491f + g);
    path.cubicTo(0.245f - g, 0.556f + g, 0.259f - g, 0.59f + g, 0.259f - g, 0.59f + g);
    path.lineTo(0.197f - g, 0.594f + g);
    path.cubicTo(0.197f - f, 0.594f + f, 0.261f - f, 0.576f + f, 0.293f, 0.611f);
    path.cubicTo(0.323f, 0.644f, 0.363f, 0.715f, 0.397f, 0.69f);
    path.cubicTo(0.431f + f, 0.665f - f, 0.437f + f, 0.579f - f, 0.424f + f, 0.472f - f);
    path.cubicTo(0.412f + g, 0.368f - g, 0.363f + g, 0.208f - g, 0.363f + g, 0.208f - g);
    path.lineTo(0.354f + h, 0.177f - h);
    path.cubicTo(0.354f + rotationMagnitude, 0.177f - rotationMagnitude, 0.321f + rotationMagnitude, 0.158f - rotationMagnitude, 0.315f + rotationMagnitude, 0.113f - rotationMagnitude);
    path.cubicTo(0.308f + rotationMagnitude, 0.069f - rotationMagnitude, 0.345f + rotationMagnitude, 0 - rotationMagnitude, 0.397f + rotationMagnitude, 0.02f - rotationMagnitude);
    path.cubicTo(0.451f + h, 0.04f - h, 0.5f + h, 0.096f - h, 0.519f + h, 0.166f - h);
    path.cubicTo(0.519f + g, 0.168f - g, 0.569f + g, 0.344f - g, 0.572f + g, 0.38f - g);
    path.cubicTo(0.575f, 0.417f, 0.577f, 0.459f, 0.577f, 0.459f);

    // The -0.2 shift is posted before the scale, so it moves the outline by 0.2 of handSize; phase
    // never scales the outline, it only bends it.
    matrix.reset();
    matrix.postTranslate(-0.2f, -0.2f);
    matrix.postScale(handSize, handSize);
    matrix.postTranslate(bounds.exactCenterX(), bounds.exactCenterY());
    path.transform(matrix);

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
