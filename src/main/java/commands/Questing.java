package commands;

import android.app.Activity;
import android.app.AlertDialog;

import com.ixneren.common.android.SupportTagProvider;

/**
 * The answers that the hidden prompt of the credits screen understands.
 */
public abstract class Questing {
  /**
   * "support" shows the device's support tag, for support requests.
   *
   * @throws IllegalArgumentException for any other answer.
   */
  public static void execute(Activity activity, String command) {
    if ("support".equals(command == null ? null : command.trim().toLowerCase())) {
      new AlertDialog.Builder(activity)
          .setMessage(SupportTagProvider.getTag(activity))
          .setPositiveButton(android.R.string.ok, null)
          .show();
      return;
    }
    throw new IllegalArgumentException("Unknown command: " + command);
  }
}
