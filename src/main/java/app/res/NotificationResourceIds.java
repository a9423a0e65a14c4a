package app.res;

import com.ixneren.slideshow.R;

/**
 * Notification resources read by the shared start-up, as a thin view on R.
 */
public abstract class NotificationResourceIds {
  public static final int channelName = R.string.notification_channel_name;
}
