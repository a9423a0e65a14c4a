package com.ixneren.common.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Store page for rating the app, and the count of rate-dialog launches.
 */
public abstract class RateAppHelper {
  private static final String PREFS = "rateApp";
  private static final String KEY_LAUNCHES = "launches";

  /**
   * Opens the app's page in the store app, or on the web when no store app is installed.
   */
  public static void openStore(Activity activity) {
    String pkg = AppInfo.getPackageName(activity);
    try {
      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
    } catch (ActivityNotFoundException e) {
      AppInfo.openStorePage(activity, AppInfo.getPlayStoreUrl(pkg));
    }
  }

  /**
   * How often the rate dialog has been shown.
   */
  public static int getLaunchCount(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_LAUNCHES, 0);
  }

  /**
   * Counts one more launch of the rate dialog.
   */
  public static void recordLaunch(Activity activity) {
    SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    prefs.edit().putInt(KEY_LAUNCHES, prefs.getInt(KEY_LAUNCHES, 0) + 1).apply();
  }
}
