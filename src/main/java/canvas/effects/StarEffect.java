/*
 * Passes the star outline and fixed parameters to PathShapeEffect, which does the drawing.
 * starPath is public so the overlay variant can share it.
 */
package canvas.effects;

import com.ixneren.common.android.PathData;

public class StarEffect extends PathShapeEffect {

  public final static PathData starPath = PathData.parse("M -.01 -.48 L .14 -.17 L .50 -.12 L .25 .12 L .31 .47 L .01 .30 L -.30 .47 L -.24 .14 L -.50 -.11 L -.16 -.16 Z");
  
  private StarEffect() {
    super(starPath, 0f, 2.2f, 0, 72);
  }

  @Override
  public String getName() {
    return "star";
  }

  public static final class StarFactory implements EffectFactory {
    @Override
    public Effect create() {
      return new StarEffect();
    }
  }
}
