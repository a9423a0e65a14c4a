/*
 * Sweeps a filled pie wedge around the top center of the canvas until it covers everything; the
 * reversed flag mirrors the sweep direction. init must run before draw because it creates the red
 * paint.
 */
package canvas.effects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import geometry.Interpolation;

/**
 * Window wiper effect using a circle and a mask.
 */
public class WiperEffect extends Alpha8Effect {
  
  private static final Interpolator interpolator = new AccelerateDecelerateInterpolator();
  
  private boolean reversed = false;
  private Paint paint;
  
  private WiperEffect(boolean reversed) {
    this.reversed = reversed;
  }
  
  @Override
  public String getName() {
    return "wiper:" + reversed;
  }
  
  @Override
  public void init(Context context, int width, int height, int frames) {
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(Color.RED);
  }

  @Override
  public void draw(Context context, Canvas canvas, int frameIndex, int frames) {
    int width = canvas.getWidth();
    int height = canvas.getHeight();
    int cx = width / 2;
    // The radius is the canvas diagonal, which is longer than the distance from the top center to
    // any corner, so a half-turn covers the whole canvas.
    float diameter = (float)Math.sqrt(width * width + height * height);
    
    // The sweep is eased slow at both ends. At the midpoint frame the wedge reaches 90 degrees and
    // covers the right half of the canvas.
    float ratio = interpolator.getInterpolation((float)frameIndex / (frames - 1));
    float angle = Interpolation.remap(0, 1, ratio, 0, 180);
    if (reversed) {
       angle = -angle;
    }
    // Normally the wedge runs from 3 o'clock clockwise down to 9 o'clock. Reversed, it starts at 9
    // o'clock and uses a negative sweep back to 3 o'clock.
    canvas.drawArc(new RectF(cx - diameter, -diameter, cx + diameter, diameter), reversed ? 180 : 0, angle, true, paint);
  }

  @Override
  public void release() {
    paint = null;
  }

  public static final class WiperFactory implements EffectFactory {
    private boolean reversed;
    
    public WiperFactory(boolean reversed) {
      this.reversed = reversed;
    }
    
    @Override
    public Effect create() {
      return new WiperEffect(reversed);
    }
  }
}
