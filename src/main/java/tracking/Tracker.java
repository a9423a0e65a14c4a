package tracking;

import android.content.Context;

import com.ixneren.common.android.AnalyticsHolder;

/**
 * Starts the usage tracking of the app session.
 */
public abstract class Tracker {
  public static void start(Context context) {
    AnalyticsHolder.getInstance().activateApp(context);
  }
}
