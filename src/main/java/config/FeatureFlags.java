package config;

/**
 * Features of this build. Content pack unlocking and its notifications (PeriodicTaskService) are
 * on.
 */
public abstract class FeatureFlags {

  public static boolean isEnabled() {
    return true;
  }
}
