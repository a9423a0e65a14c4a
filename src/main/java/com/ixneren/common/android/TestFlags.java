package com.ixneren.common.android;

/**
 * Provides test-flavor specific configuration.
 */
public abstract class TestFlags {

  /**
   * @return True if flavor supposed to have test features.
   */
  public static boolean isEnabled() {
    // Fixed to false in this flavor, so test features stay off.
    return false;
  }
}
