package notifications;

import android.content.Intent;

/**
 * What a notification shows and opens: title, text, an image file or icon resource, the intent of
 * the screen to open, and that screen's class for the back stack. Content pack cards
 * (ContentPackUnlocker.buildPackCard) and photoshoot finds (PhotoshootDetector) are handed to the
 * notifier in this form.
 */
public class NotificationContent {
  private final String title;
  private final String text;
  private final String imagePath;
  private final Intent intent;
  private final Class activityClass;

  /**
   * imagePath and activityClass may be null.
   */
  public NotificationContent(String title, String text, String imagePath, Intent intent, Class activityClass) {
    this.title = title;
    this.text = text;
    this.imagePath = imagePath;
    this.intent = intent;
    this.activityClass = activityClass;
  }

  public String getTitle() {
    return title;
  }

  public String getText() {
    return text;
  }

  public String getImagePath() {
    return imagePath;
  }

  /**
   * Null: these notifications show an image file (getImagePath), not an icon resource.
   */
  public Integer getIconResId() {
    return null;
  }

  public Intent getIntent() {
    return intent;
  }

  public Class getActivityClass() {
    return activityClass;
  }
}
