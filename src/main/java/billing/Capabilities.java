package billing;

/**
 * Features that this build of the app offers besides the core ones.
 */
public abstract class Capabilities {
  /**
   * Whether the Instagram photo source is offered (it also needs the Instagram app installed).
   */
  public static boolean isAvailable() {
    return true;
  }
}
