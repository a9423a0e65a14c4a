package com.ixneren.common.android;

import android.view.animation.Interpolator;

/**
 * A triangle-wave interpolator: within each cycle the output rises linearly from 0 to 1 and falls
 * back to 0. The number of cycles over the input range 0 - 1 is given to the constructor.
 */
public class CyclicInterpolator implements Interpolator {

  private float period;
  private float halfPeriod;
  public CyclicInterpolator(int cycles) {
    period = 1f/cycles;
    halfPeriod = period/2;
  }

  @Override
  public float getInterpolation(float input) {
    // Input modulo one period, truncated toward zero. With 2 cycles the period is 0.5, so input
    // 0.7 gives mod 0.2 and the rising half returns 0.2/0.25 = 0.8.
    float mod = input - period * (int) (input/period);
    if (mod <= halfPeriod) {
      return mod/halfPeriod;
    }

    // Falling half: with period 0.5, mod 0.4 gives (0.5 - 0.4)/0.25 = 0.4.
    return (period-mod)/halfPeriod;
  }
}
