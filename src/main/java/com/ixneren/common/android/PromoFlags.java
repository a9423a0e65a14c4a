package com.ixneren.common.android;

/**
 * Provides configuration for promotions on a flavor.
 */
public abstract class PromoFlags {

  /**
   * @return True if promotions are supposed to be an option on this flavor.
   */
  public static boolean isEnabled() {
    // Fixed to false. refreshRemoteConfig passes this value to the refresh job.
    return false;
  }

  /**
   * @return True if promotions should be enabled by default for all users in this flavor.
   */
  public static boolean isActive() {
    // Fixed to false. refreshRemoteConfig passes this value to the refresh job.
    return false;
  }
}
