package com.ixneren.common.android;

/**
 * Provides debug-flavor specific configuration.
 */
public abstract class DebugFlags {

  /**
   * @return True if flavor supposed to have debug features.
   */
  public static boolean isEnabled() {
    // Fixed to false in this flavor, so debug features stay off.
    return false;
  }
}
