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

  /**
   * @return True on devices with little memory (a Java heap limit under 128 MB), where the
   * photoshoot scan finds more photoshoots at once instead of running often.
   */
  public static boolean isLowEndDevice() {
    return Runtime.getRuntime().maxMemory() < 128L * 1024 * 1024;
  }
}
