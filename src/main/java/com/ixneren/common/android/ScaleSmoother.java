package com.ixneren.common.android;

/**
 * Smooths a scale value that changes in steps (such as from a pinch) by moving the smoothed value
 * a fixed fraction of the way each frame; State holds the smoothed value.
 */
public class ScaleSmoother {
  private final float factor;

  /**
   * @param factor how much of the old value each step keeps, 0..1
   */
  public ScaleSmoother(float factor) {
    this.factor = factor;
  }

  /**
   * A smoothed scale, starting at 1.
   */
  public static class State {
    public float scale = 1f;
  }
}
