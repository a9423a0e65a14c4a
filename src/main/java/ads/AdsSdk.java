package ads;

/**
 * Start-up of the ad networks that the app mediates besides Google's, which the common
 * AppInitializer starts. Stand-in: this build carries no further ad network, so there is nothing
 * to start; ads load nothing and say so through the code's own failure callbacks.
 */
public abstract class AdsSdk {
  private static boolean initialized;

  public static void initialize() {
    initialized = true;
  }

  public static boolean isInitialized() {
    return initialized;
  }
}
