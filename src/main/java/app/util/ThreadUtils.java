/*
 * Sleeps the current thread, restoring its interrupt flag if interrupted.
 */
package app.util;

public abstract class ThreadUtils {
  public static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      e.printStackTrace();
      Thread.currentThread().interrupt();
    }
  }
}
