package geometry;

public abstract class Interpolation {
  /**
   * Determine how far along a value is to reach a value
   * @param a Starting value
   * @param b Ending value
   * @param value Current value
   * @return Distance along path (0-1)
   */
  public static float inverseLerp(float a, float b, float value) {
    // Example: a=10, b=20, value=15 gives 0.5. The result is not clamped, so values outside [a, b]
    // give results outside 0..1, and a == b divides by zero.
    var diff = value - a;
    return diff / (b - a);
  }

  /**
   * Linear interpolation on 1D path
   * @param a Starting value
   * @param b Ending value
   * @param between Distance along path (0-1)
   * @return Resulting value
   */
  public static float lerp(float a, float b, float between) {
    // A between value outside 0..1 extrapolates past a or b.
    return a + between * (b - a);
  }

  /**
   * Clamp value to min/max range
   * @param value Value to clamp
   * @param min Minimum value
   * @param max Maximum value
   * @return Clamped value
   */
  public static float clamp(float value, float min, float max) {
    if (value < min) {
      return min;
    } else if (value > max) {
      return max;
    } else {
      return value;
    }
  }

  /**
   * Clamp integer value to min/max range
   * @param value Value to clamp
   * @param min Minimum value
   * @param max Maximum value
   * @return Clamped value
   */
  public static int clampInt(int value, int min, int max) {
    if (value < min) {
      return min;
    } else if (value > max) {
      return max;
    } else {
      return value;
    }
  }

  /**
   * Example: remap(0, 10, 5, 100, 200) gives 150.
   */
  public static float remap(float inMin, float inMax, float inValue, float a, float b) {
    // Output range is a single value
    if (a == b) {
      return a;
    }

    // Compute as ratio
    var rel = inverseLerp(inMin, inMax, inValue);

    // Lerp
    return lerp(a, b, rel);
  }

  /** Same as remap. */
  public static float map(float inMin, float inMax, float inValue, float a, float b) {
    return remap(inMin, inMax, inValue, a, b);
  }

  /** Same as remap. */
  public static float mapRange(float inMin, float inMax, float inValue, float a, float b) {
    return remap(inMin, inMax, inValue, a, b);
  }
}
