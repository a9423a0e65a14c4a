package trial;

import com.ixneren.common.android.AnalyticsHolder;

/**
 * Records the start of a free trial in analytics.
 */
public class TrialTracker {
  private static final TrialTracker INSTANCE = new TrialTracker();

  public static TrialTracker getInstance() {
    return INSTANCE;
  }

  public void onTrialStarted() {
    AnalyticsHolder.getInstance().trackUserEvent("trialStarted");
  }
}
