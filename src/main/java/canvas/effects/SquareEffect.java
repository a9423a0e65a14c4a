/*
 * Animates a centered red rectangle that grows from a small square until it covers the whole
 * canvas, fast at first and slowing at the end. init must run before draw because it creates the
 * paint.
 */
package canvas.effects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import geometry.Interpolation;

public class SquareEffect extends Alpha8Effect {
    
   static Interpolator interpolator = new DecelerateInterpolator();
    
  private Paint paint;
  
  @Override
  public String getName() {
    return "square";
  }

  @Override
  public void init(Context context, int width, int height, int frames) {
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStyle(Paint.Style.FILL);
  }

  @Override
  public void draw(Context context, Canvas canvas, int frameIndex, int frames) {
    int width = canvas.getWidth();
    int height = canvas.getHeight();
    float min = Math.min(width, height);
     

    float startSize = min *0.05f;
    // The extra 2 pixels make the final rectangle overshoot each edge, so no rounding gap stays
    // uncovered: a 400x300 canvas ends at -2..402 by -2..302.
    int endWidth = width/2 + 2;
    int endHeight = height/2 + 2;
    int cx = width / 2;
    int cy = height / 2;
    // DecelerateInterpolator makes most of the growth happen in the early frames.
    float ratio = interpolator.getInterpolation((float)frameIndex / (frames - 1));
    float w = Interpolation.remap(0, 1, ratio, startSize, endWidth);
    float h = Interpolation.remap(0, 1, ratio, startSize, endHeight);
    paint.setColor(Color.RED);
    canvas.drawRect(cx - w, cy - h, cx + w, cy + h, paint);
  
  }

  @Override
  public void release() {
    paint = null;
  }

  public static final class SquareFactory implements EffectFactory {
    @Override
    public Effect create() {
      return new SquareEffect();
    }
  }
}
