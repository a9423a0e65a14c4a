/*
 * Mutable 2D float point with public x and y fields. The static distance and formatCoordinate
 * helpers are also used by LineSegment for its length and its text form.
 */
package geometry;

/*
 * 2D point with convenience functions
 */
public class Point2 {
  public float x;
  public float y;

  public Point2() {
  }

  public Point2(float x, float y) {
    this.x = x;
    this.y = y;
  }

  public Point2(Point2 copyFrom) {
    this.x = copyFrom.x;
    this.y = copyFrom.y;
  }

  public static float distance(float x1, float y1, float x2, float y2) {
    float dx = x2 - x1;
    float dy = y2 - y1;
    return FloatMath.sqrt(dx * dx + dy * dy);
  }

  static String formatCoordinate(float x, float y) {
    var sb = new StringBuilder();
    // Whole-valued coordinates print without a trailing ".0", so (3.0, 2.5) formats as "3,2.5".
    if (x == (int) x)
      sb.append((int) x);
    else
      sb.append(x);
    sb.append(",");
    if (y == (int) y)
      sb.append((int) y);
    else
      sb.append(y);
    return sb.toString();
  }

  public void set(float x, float y) {
    this.x = x;
    this.y = y;
  }

  public void copyFrom(Point2 source) {
    this.x = source.x;
    this.y = source.y;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof Point2))
      return false;

    Point2 other = (Point2) obj;
    // Uses exact float comparison with no tolerance, so points that differ only by rounding are
    // not equal.
    return this.x == other.x && this.y == other.y;
  }

  @Override
  public int hashCode() {
    return Float.floatToIntBits(x * 3 + y);
  }

  @Override
  public String toString() {
    return "[" + formatCoordinate(x, y) + "]";
  }
}
