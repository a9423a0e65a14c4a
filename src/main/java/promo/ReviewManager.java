package promo;

import android.app.Activity;
import android.content.Intent;

import com.ixneren.common.android.RateAppDialogActivity;
import com.ixneren.common.android.RateAppHelper;

/**
 * Asks the user to rate the app: maybeShow opens the app's own rate dialog while the user has not
 * been asked yet.
 */
public class ReviewManager {
  private static final ReviewManager instance = new ReviewManager();

  public static boolean isEnabled() {
    return true;
  }

  public static ReviewManager getInstance() {
    return instance;
  }

  public void maybeShow(Activity activity) {
    if (RateAppHelper.getLaunchCount(activity) == 0) {
      activity.startActivity(new Intent(activity, RateAppDialogActivity.class));
    }
  }
}
