package com.ixneren.common.android;

/**
 * The animation helpers under the names the onboarding views use: EasingUtils is
 * geometry.Interpolation and Rect2 is geometry.Rect2.
 */
public abstract class AnimationMath {

  public static abstract class EasingUtils extends geometry.Interpolation {
  }

  public static class Rect2 extends geometry.Rect2 {
  }
}
