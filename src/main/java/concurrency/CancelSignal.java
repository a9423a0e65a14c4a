package concurrency;

/**
 * Lets a long wait ask its caller whether to give up; cancel asks for it.
 */
public interface CancelSignal {
  boolean isCancelled();

  void cancel();
}
