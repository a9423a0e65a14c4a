package com.ixneren.common.android;

/**
 * Provides whether a flavor has an effect-like icon.
 */
public abstract class Effect {

  /**
   * @return True if effect-like icon should be used.
   */
  public static boolean isEnabled() {
    // Fixed to false, so the effect-like icon is not used in this flavor.
    return false;
  }

}
