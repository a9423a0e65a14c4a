package tracking;

import com.ixneren.common.android.AnalyticsHolder;

/**
 * Marks the user as paying in analytics.
 */
public abstract class PaidUserTracker {
  public static void markPayingUser() {
    AnalyticsHolder.getInstance().trackUserFlag("payingUser", true);
  }
}
