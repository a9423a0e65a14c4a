package callbacks;

import functional.Callback;

/**
 * Allows for call back function with 4 arguments.
 */
public interface QuadArgCallback extends Callback {
  /**
   * Arguments and result are untyped Object, so callers cast them.
   */
  Object applyQuad(final Object arg1, final Object arg2, final Object arg3, final Object arg4);
}
