package tasks;

import java.util.concurrent.CountDownLatch;

/**
 * A one-shot gate: {@link #await()} blocks until {@link #release()} has been called once.
 */
public class TaskQueue {
  private final CountDownLatch latch = new CountDownLatch(1);

  public void await() {
    try {
      latch.await();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  public void release() {
    latch.countDown();
  }
}
