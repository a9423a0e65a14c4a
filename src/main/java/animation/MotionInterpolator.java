package animation;

import android.view.animation.Interpolator;

/**
 * Smooth ease-in-out: slow at both ends, fastest in the middle (smoothstep).
 */
public class MotionInterpolator implements Interpolator {

  @Override
  public float getInterpolation(float input) {
    return input * input * (3 - 2 * input);
  }
}
