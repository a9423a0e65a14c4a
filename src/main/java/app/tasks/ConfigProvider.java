package app.tasks;

public abstract class ConfigProvider {
  /**
   * Always returns null as written, so callers must handle a null Config.
   */
  public static Config getConfig() {
    return null;
  }
}
