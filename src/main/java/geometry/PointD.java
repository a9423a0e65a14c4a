package geometry;

/**
 * Point used by the photo editor tools; the same point as {@link Point2}.
 */
public class PointD extends Point2 {

  public PointD() {
  }

  public PointD(float x, float y) {
    super(x, y);
  }

  public PointD(Point2 copyFrom) {
    super(copyFrom);
  }
}
