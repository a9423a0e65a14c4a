package support;

/**
 * Parameter type that marks a constructor as internal; its value is always null.
 */
public final class ConstructorMarker {
  private ConstructorMarker() {
  }
}
