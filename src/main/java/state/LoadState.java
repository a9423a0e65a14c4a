package state;

/**
 * Outcome of a sign-in step as observers see it: still loading, or failed with an exception.
 */
public final class LoadState {
  public enum State {
    LOADING,
    FAILURE
  }

  private final State state;
  private final Exception exception;

  private LoadState(State state, Exception exception) {
    this.state = state;
    this.exception = exception;
  }

  public static LoadState forLoading() {
    return new LoadState(State.LOADING, null);
  }

  public static LoadState forFailure(Exception e) {
    return new LoadState(State.FAILURE, e);
  }

  public State getState() {
    return state;
  }

  public Exception getException() {
    return exception;
  }
}
