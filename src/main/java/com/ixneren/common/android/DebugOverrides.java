package com.ixneren.common.android;

/**
 * Debug overrides of the purchase state. This flavor has no debug features (DebugFlags), so no
 * plan is ever faked and ads are never turned off by a debug setting.
 */
public abstract class DebugOverrides {

  /**
   * @return the plan to pretend the user has bought, or null for the real purchase state.
   */
  public static String getDebugPlan() {
    return null;
  }

  public static boolean isDebugAdFree() {
    return false;
  }
}
