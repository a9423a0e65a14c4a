/*
 * Static float helpers that wrap java.lang.Math with float casts, plus mixed int/float min and max
 * overloads, two rounding modes and radian normalization. Because the class extends Interpolation,
 * lerp, clamp and remap can also be called through it.
 */
package geometry;

/**
 * Quick float utility functions
 */
public abstract class FloatMath extends Interpolation {
  public static float abs(float v) {
    if (v >= 0)
      return v;
    else
      return -v;
  }

  public static float max(float v1, float v2) {
    return Math.max(v1, v2);
  }

  public static int max(int v1, int v2) {
    return Math.max(v1, v2);
  }

  public static float min(float v1, float v2) {
    return Math.min(v1, v2);
  }

  /** Caps value at max. */
  public static float limit(float value, float max) {
    return min(value, max);
  }

  public static int min(int v1, int v2) {
    return Math.min(v1, v2);
  }

  /**
   * Round away from zero
   * 
   * @param val Value to round
   * @return Rounded value
   */
  public static int roundAwayFromZero(float val) {
    // The cast truncates toward zero; if a fraction was dropped, step one further away from zero,
    // so 2.3 gives 3, -2.3 gives -3 and 4.0 stays 4.
    var valInt = (int) val;
    if (valInt != val) {
      valInt = valInt + ((val > 0) ? 1 : -1);
    }
    return valInt;
  }

  public static float cos(float value) {
    return (float) Math.cos(value);
  }

  public static int toInt(float food) {
    return (int) food;
  }

  public static float largerOf(float a, float b) {
    return a > b ? a : b;
  }

  public static float max(float max, int i) {
    return max > i ? max : i;
  }

  public static float max(int i, float max) {
    return i > max ? i : max;
  }

  public static float smallerOf(float minY, float maxY) {
    return minY < maxY ? minY : maxY;
  }

  public static float min(float maxX, int rightXi) {
    return maxX < rightXi ? maxX : rightXi;
  }

  public static float min(int leftXi, float minX) {
    return leftXi < minX ? leftXi : minX;
  }

  /**
   * Normalize radians
   * 
   * @param radians Radians to normalize
   * @return Normalized radians
   */
  public static float normalizeRadians(float radians) {
    // Java's % keeps the sign of the dividend, so a negative input leaves a negative remainder;
    // adding 2π moves it into [0, 2π), e.g. -1 becomes about 5.283.
    float output = radians % (float) (2f * Math.PI);
    if (output < 0)
      output += (float) (2f * Math.PI);
    return output;
  }

  public static int round(float rnd) {
    // Rounds halves away from zero by adding ±0.5 and then truncating: 2.5 gives 3, -2.5 gives -3,
    // and -2.4 becomes -2.9, which truncates to -2.
    return (int) (rnd + (rnd > 0 ? 0.5f : -0.5f));
  }

  public static float sin(float value) {
    return (float) Math.sin(value);
  }

  public static float sqrt(float value) {
    return (float) Math.sqrt(value);
  }

  public static float toNormalizedDegrees(float radians) {
    // Normalizes first, so the result lies in [0, 360).
    return normalizeRadians(radians) * 180f / (float) Math.PI;
  }
}
