package com.ixneren.common.android;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base of the onboarding gesture demos: a view that animates every frame from the time it was
 * created, with the paints and the "paper" shape the demos share.
 */
public abstract class AnimationBaseView extends View {
  private final long animationStartTime;
  private final Paint paperPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint touchPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint handFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public AnimationBaseView(Context context, AttributeSet attrs) {
    super(context, attrs);
    animationStartTime = System.currentTimeMillis();

    paperPaint.setStyle(Paint.Style.FILL);
    paperPaint.setColor(0xFFEEEEEE);
    touchPointPaint.setStyle(Paint.Style.FILL);
    touchPointPaint.setColor(0xC0FF9800);
    handFillPaint.setStyle(Paint.Style.FILL);
    handFillPaint.setColor(0xFFFFFFFF);
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setStrokeJoin(Paint.Join.ROUND);
    strokePaint.setStrokeWidth(DensityUtils.dpToPx(context, 2));
    strokePaint.setColor(0xFF212121);
  }

  protected long getAnimationStartTime() {
    return animationStartTime;
  }

  /**
   * Replaces path with a size x size box with rounded corners, centred at the origin.
   */
  protected void createPaperPath(Path path, float size) {
    float half = size / 2f;
    float radius = size * 0.08f;
    path.reset();
    path.addRoundRect(-half, -half, half, half, radius, radius, Path.Direction.CW);
  }

  protected Paint getPaperPaint() {
    return paperPaint;
  }

  protected Paint getTouchPointPaint() {
    return touchPointPaint;
  }

  protected Paint getHandFillPaint() {
    return handFillPaint;
  }

  protected Paint getStrokePaint() {
    return strokePaint;
  }
}
