package callbacks;

import functional.Callback;

public interface Function1 extends Callback {
  /**
   * One-argument form of Callback; argument and result are untyped, so callers cast them.
   */
  Object invoke(final Object arg);
}
