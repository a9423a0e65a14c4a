package promo;

import android.app.Activity;
import android.content.Intent;

import com.ixneren.common.android.RateAppDialogActivity;

/**
 * Asks the user to rate the app. The store's in-app review is not part of this build, so it is
 * off (isEnabled); maybeShow opens the app's own rate dialog.
 */
public class ReviewManager {
  private static final ReviewManager instance = new ReviewManager();

  public static boolean isEnabled() {
    return false;
  }

  public static ReviewManager getInstance() {
    return instance;
  }

  public void maybeShow(Activity activity) {
    activity.startActivity(new Intent(activity, RateAppDialogActivity.class));
  }
}
