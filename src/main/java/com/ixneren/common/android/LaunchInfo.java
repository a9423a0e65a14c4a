/*
 * Marks intents that notifications open with a boolean extra. When the app launches, it reads that
 * extra back to report launches from notifications.
 */
package com.ixneren.common.android;

import android.content.Intent;

public class LaunchInfo {
  private boolean fromNotification;

  public LaunchInfo(Intent intent) {
    this.fromNotification = intent.getBooleanExtra("kcin", false);
  }

  public static void markAsNotification(Intent intent) {
    intent.putExtra("kcin", true);
  }

  public boolean isFromNotification() {
    return fromNotification;
  }

  public void trackLaunch(String source) {
    if (fromNotification) {
      // The source is appended as is: "Main" gives "contentNotificationMain". AnalyticsHolder must
      // already hold an instance.
      AnalyticsHolder.getInstance().trackUserEventWithParams("launchedFrom", "contentNotification" + source);
    }
  }
}
