package com.ixneren.common.android;

/**
 * Provides "overlay" variation configuration.
 */
public abstract class OverlayLayers {

  /**
   * @return True if overlay layers is supposed to be an option on this flavor.
   */
  public static boolean isEnabled() {
    // Fixed to false, so overlay layers are not offered in this flavor.
    return false;
  }

  /**
   * @return True if overlay layers should be enabled by default for all users in this flavor.
   */
  public static boolean isActive() {
    // Fixed to false, so overlay layers are off by default.
    return false;
  }
}
