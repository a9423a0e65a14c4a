/*
 * Holds one process-wide Analytics instance; both getters return null until setInstance is called.
 */
package com.ixneren.common.android;

public abstract class AnalyticsHolder {
  private static Analytics instance;

  public static Analytics getInstance() {
    return instance;
  }

  public static Analytics get() {
    return instance;
  }

  public static void setInstance(Analytics instance) {
    AnalyticsHolder.instance = instance;
  }
}
