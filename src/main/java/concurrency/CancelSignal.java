package concurrency;

/**
 * Lets a long wait ask its caller whether to give up.
 */
public interface CancelSignal {
  boolean isCancelled();
}
