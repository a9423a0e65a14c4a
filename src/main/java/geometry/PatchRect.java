package geometry;

/**
 * Quadrilateral whose corners and center are {@link PointD}s, as the photo editor tools use them.
 */
public class PatchRect extends Quadrilateral {

  @Override
  public PointD getTopLeft() {
    return (PointD) super.getTopLeft();
  }

  @Override
  public PointD getTopRight() {
    return (PointD) super.getTopRight();
  }

  @Override
  public PointD getBottomRight() {
    return (PointD) super.getBottomRight();
  }

  @Override
  public PointD getBottomLeft() {
    return (PointD) super.getBottomLeft();
  }

  @Override
  public PointD getCenter() {
    return (PointD) super.getCenter();
  }

  @Override
  public PointD getCorner(int index) {
    return (PointD) super.getCorner(index);
  }

  /** Same as setRect. */
  public void set(float left, float top, float right, float bottom) {
    setRect(left, top, right, bottom);
  }

  /** Scales from the center; after set() the rect has scale 1. */
  public void setScale(float factor) {
    scale(factor);
  }

  /** Rotates around the center; after set() the rect has rotation 0. */
  public void setRotation(float angle) {
    rotate(angle);
  }

  /** Moves the rect by (x, y); after set(0, 0, w, h) its unscaled top-left lands at (x, y). */
  public void setPosition(float x, float y) {
    translate(x, y);
  }
}
