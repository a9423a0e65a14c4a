package policy;

import android.content.Context;

/**
 * Whether the user allows notifications of a kind, checked when one is about to be shown.
 */
public interface NotificationPolicy {
  boolean isAllowed(Context context);
}
