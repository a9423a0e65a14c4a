/*
 * Callback contract taking six untyped arguments and returning one untyped result.
 */
package callbacks;

import functional.Callback;

public interface SextupleArgCallback extends Callback {
  Object applySextuple(final Object arg1, final Object arg2, final Object arg3,
                       final Object arg4, final Object arg5, final Object arg6);
}
