/*
 * Axis-aligned rectangle stored as two corner coordinates. Width and height are absolute
 * differences, so the corners may be given in either order.
 */
package geometry;

/**
 * Rectangle (axis aligned)
 */
public class Rect2 {
  public float x1, y1, x2, y2;

  public Rect2() {
    this.set(0, 0, 0, 0);
  }

  public float getHeight() {
    return Math.abs(y2 - y1);
  }

  public void set(float x1, float y1, float x2, float y2) {
    this.x1 = x1;
    this.y1 = y1;
    this.x2 = x2;
    this.y2 = y2;
  }

  public float getWidth() {
    return Math.abs(x2 - x1);
  }

  /**
   * Rect representation
   */
  @Override
  public String toString() {
    return x1 + "," + y1 + "-" + x2 + "," + y2;
  }
}
