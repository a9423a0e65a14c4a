package functional;

/**
 * Common type of the untyped multi-argument callbacks in package callbacks.
 */
public interface Callback {
}
