package tracking;

import android.app.Activity;

import com.ixneren.common.android.AnalyticsHolder;

/**
 * Reports which kind of screen the user is on.
 */
public class ScreenTracker {
  private static final ScreenTracker instance = new ScreenTracker();

  public static ScreenTracker getInstance() {
    return instance;
  }

  public void trackScreen(Activity activity, ScreenType type) {
    AnalyticsHolder.getInstance().trackScreenView(type.getScreenName());
  }
}
