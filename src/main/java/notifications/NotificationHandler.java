package notifications;

import android.content.Context;

/**
 * Shows the app's notifications; cancel removes the one shown for a category.
 */
public interface NotificationHandler {
  void cancel(Context context, NotificationType category);
}
