package com.ixneren.common.android;

/**
 * Provide configuration for build variation.
 */
public abstract class BuildFlags {

  /**
   * @return True if this build variation is enabled.
   */
  public static boolean isEnabled() {
    // Fixed to false, so this build variation is off.
    return false;
  }

  /**
   * @return True if this build variation's features are supposed to be on by default.
   */
  public static boolean isActive() {
    // Fixed to false, so this variation's features are off by default.
    return false;
  }

  /**
   * @return True for a debug build: the debug flavour's flag.
   */
  public static boolean isDebug() {
    return DebugFlags.isEnabled();
  }
}
