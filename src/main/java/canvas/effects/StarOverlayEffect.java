/*
 * Outlines the shared star path with an opaque stroke, using the same PathOverlayEffect parameters
 * as StarEffect.
 */
package canvas.effects;

import android.graphics.Paint;

import geometry.FloatMath;

public class StarOverlayEffect extends PathOverlayEffect {
  
  private StarOverlayEffect() {
    super(StarEffect.starPath, 0f, 2.2f, 0, 72);
  }

  @Override
  public String getName() {
    return "staroverlay";
  }
  
  @Override
  public Paint createPaint(int width, int height) {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(0xfff9e160);
    paint.setStyle(Paint.Style.STROKE);
    // The stroke is 2% of the shorter side but never below 1 px: 300x200 gives 4, and 40x30 gives
    // 1.
    paint.setStrokeWidth(FloatMath.max(1, Math.min(width, height) * 0.02f));
    return paint;
  }

  public static final class StarOverlayFactory implements EffectFactory {
    @Override
    public Effect create() {
      return new StarOverlayEffect();
    }
  }
}
