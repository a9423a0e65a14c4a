/*
 * Collects Runnables in one process-wide static list; getPending returns that same list, not a
 * copy.
 */
package app.tasks;

import java.util.ArrayList;
import java.util.List;

public abstract class RunnableQueue {
  private static List pending;

  static {
    pending = new ArrayList();
  }

  public static void enqueue(Runnable task) {
    pending.add(task);
  }

  public static List getPending() {
    return pending;
  }
}
