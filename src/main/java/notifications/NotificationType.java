package notifications;

/**
 * Notification categories. The id is the NotificationManager id, so each category shows at most
 * one notification at a time.
 */
public enum NotificationType {
  TYPE_CONTENT(1),
  TYPE_PHOTOSHOOT(2);

  private final int id;

  NotificationType(int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }
}
