package sync;

/**
 * A gate that can be closed and opened again; await blocks while it is closed.
 */
public class Latch {
  private boolean open = true;

  public synchronized void close() {
    open = false;
  }

  public synchronized void open() {
    open = true;
    notifyAll();
  }

  /**
   * Waits until the gate is open or timeoutMillis have passed, whichever comes first.
   */
  public synchronized void await(long timeoutMillis) throws InterruptedException {
    long end = System.currentTimeMillis() + timeoutMillis;
    long left = timeoutMillis;
    while (!open && left > 0) {
      wait(left);
      left = end - System.currentTimeMillis();
    }
  }
}
