package com.ixneren.common.android;

import android.view.animation.Interpolator;

/**
 * Runs an animation the given number of times within its duration: each run goes from 0 to 1.
 */
public class RepeatingInterpolator implements Interpolator {
  private final int repeats;

  public RepeatingInterpolator(int repeats) {
    this.repeats = repeats;
  }

  @Override
  public float getInterpolation(float input) {
    if (input >= 1f) {
      return 1f;
    }
    float t = input * repeats;
    return t - (float) Math.floor(t);
  }
}
