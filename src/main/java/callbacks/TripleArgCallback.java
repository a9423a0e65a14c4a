/*
 * Callback contract: three untyped arguments in, one untyped result out.
 */
package callbacks;

import functional.Callback;

public interface TripleArgCallback extends Callback {
  Object applyTriple(final Object arg1, final Object arg2, final Object arg3);
}
