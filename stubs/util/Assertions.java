// Stand-in for the media library's Assertions (moved to package util).
package util;

public final class Assertions {
  private Assertions() {}

  /** Returns the reference, or throws IllegalStateException when it is null. */
  public static <T> T checkStateNotNull(T reference) {
    if (reference == null) {
      throw new IllegalStateException();
    }
    return reference;
  }
}
