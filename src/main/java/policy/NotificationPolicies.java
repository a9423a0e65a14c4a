package policy;

import android.content.Context;

import app.content.ContentPackStore;

/**
 * The notification policies of the content packs.
 */
public abstract class NotificationPolicies {

  private static final NotificationPolicy CONTENT_PACK_POLICY = new NotificationPolicy() {
    @Override
    public boolean isAllowed(Context context) {
      // The opt-out checkbox of the download packs screen.
      return ContentPackStore.getInstance(context).isShowNotifications();
    }
  };

  public static NotificationPolicy getContentPackPolicy() {
    return CONTENT_PACK_POLICY;
  }
}
