package tracking;

/**
 * Kinds of screens, reported as the screen name by ScreenTracker.
 */
public enum ScreenType {
  TYPE_CONTENT("content");

  private final String screenName;

  ScreenType(String screenName) {
    this.screenName = screenName;
  }

  public String getScreenName() {
    return screenName;
  }
}
