package geometry;

/**
 * 2D quad (rotatable, resizable, etc.)
 */
public class Quadrilateral {

  /*
   * P1.........P2
   * .            .
   * .            .
   * P4.........P3
   */
  private Point2[] corners;
  /**
   * Midpoint of the P1-P3 diagonal. setCorners and copyFrom recompute it, translate moves it, and
   * rotate, scale and inflate leave it fixed.
   */
  private Point2 center;

  /**
   * Initialize quad/rect to zero
   */
  public Quadrilateral() {
    this.corners = new Point2[4];
    this.center = new PointD();
    // Corner objects are created once and mutated in place. Getters hand out these live objects,
    // so changes made through them skip updateCenter.
    allocateCorners();
    setCorners(0, 0, 0, 0, 0, 0, 0, 0);
  }

  private void allocateCorners() {
    for (int i = 0; i < corners.length; i++) {
      corners[i] = new PointD();
    }
  }

  private void updateCenter() {
    center.x = (corners[0].x + corners[2].x) / 2;
    center.y = (corners[0].y + corners[2].y) / 2;
  }

  /**
   * Check if coordinate point is within quad
   * 
   * @param x X-coord to check
   * @param y Y-coord to check
   * @return Whether point is contained
   */
  public boolean contains(float x, float y) {
    boolean inside = false;
    // corner2 is pre-incremented, so each pass tests the edge from corner1 to corner1+1, wrapping
    // from 3 to 0. This is even-odd ray casting. The division is safe because a crossing edge has
    // two different y values.
    int corner1, corner2 = 0;

    for (corner1 = 0; corner1 < corners.length; corner1++) {
      // If the edge crosses the horizontal line through y
      if ((corners[corner1].y > y) != (corners[++corner2 % corners.length].y > y)) {
        // And x lies left of the crossing, toggle in/out
        if (x < (corners[corner2 % corners.length].x - corners[corner1].x) * (y - corners[corner1].y) /
            (corners[corner2 % corners.length].y - corners[corner1].y) + corners[corner1].x)
          inside = !inside;
      }
    }

    return inside;
  }

  /**
   * Make copy of other quad into this quad
   * 
   * @param other Quad to copy
   */
  public void copyFrom(Quadrilateral other) {
    // Copies coordinates only; this quad keeps its own corner objects.
    corners[0].copyFrom(other.getCorner(0));
    corners[1].copyFrom(other.getCorner(1));
    corners[2].copyFrom(other.getCorner(2));
    corners[3].copyFrom(other.getCorner(3));
    updateCenter();
  }

  /**
   * Enlarge/shrink quad
   * 
   * @param width  Amount to add to the width
   * @param height Amount to add to the height
   */
  public void inflate(float width, float height) {
    for (var corner : corners) {
      // Each corner moves half the amount away from the center along each axis. For example, x
      // from 0 to 10 with width 4 becomes -2 to 12. A corner level with the center on an axis does
      // not move along that axis.
      corner.x = (corner.x - center.x) + width / 2f * Math.signum(corner.x - center.x) + center.x;
      corner.y = (corner.y - center.y) + height / 2f * Math.signum(corner.y - center.y) + center.y;
    }
  }

  public Point2 getBottomLeft() {
    return corners[3];
  }

  public Point2 getBottomRight() {
    return corners[2];
  }

  /**
   * Axis-aligned bounds of all four corners, written into rect as the minimum then the maximum.
   */
  public void getBounds(Rect2 rect) {
    float minX = corners[0].x,
        minY = corners[0].y,
        maxX = corners[0].x,
        maxY = corners[0].y;

    for (int i = 1; i < 4; i++) {
      minX = Math.min(minX, corners[i].x);
      minY = Math.min(minY, corners[i].y);
      maxX = Math.max(maxX, corners[i].x);
      maxY = Math.max(maxY, corners[i].y);
    }

    rect.set(minX, minY, maxX, maxY);
  }

  public Point2 getCenter() {
    return this.center;
  }

  public Point2 getCorner(int index) {
    return corners[index];
  }

  /**
   * Get angle in degrees, starting at top and clockwise from there
   * 
   * @return Degrees
   */
  public float getAngle() {
    // The arguments are swapped so the angle is measured from the y-axis. Unrotated P1 (0,0) and
    // P2 (10,0) give 0, and after rotate(30) the result is 30. The result matches rotate's angle
    // and lies in [0, 360).
    var radians = Math.atan2(corners[1].x - corners[0].x, corners[1].y - corners[0].y);

    return (float) (Math.toDegrees(radians < 0 ? Math.abs(radians) : 2 * Math.PI - radians) + 90.0) % 360f;
  }

  public Point2 getTopLeft() {
    return corners[0];
  }

  public Point2 getTopRight() {
    return corners[1];
  }

  public float getDiagonal() {
    // Distance from P1 to P4, the left edge.
    return Point2.distance(getTopLeft().x, getTopLeft().y,
        getBottomLeft().x, getBottomLeft().y);
  }

  /**
   * Move corner by distance, maintaining square-ish shape
   * 
   * @param corner Corner to move
   * @param dX     Amount to move on x-axis
   * @param dY     Amount to move on y-axis
   */
  public void dragCorner(int corner, float dX, float dY) {
    int opposite = (corner + 2) % 4;
    // Copied first, because the rotations below move this corner object.
    var lastOpposite = new Point2(corners[opposite]);
    float rotAngle = getAngle();

    // Adjust dragged corner by using reverse rotational offset
    if (rotAngle != 0f) {
      float reverseAngle = -1f * rotAngle;

      // The rotated drag target is computed before rotate() changes the corners. dX and dY are
      // recomputed afterwards as the move in the unrotated frame.
      var rotRads = Math.toRadians(reverseAngle);
      var rotatedX = (float) ((corners[corner].x + dX - center.x) * Math.cos(rotRads)
          - (corners[corner].y + dY - center.y) * Math.sin(rotRads));
      var rotatedY = (float) ((corners[corner].x + dX - center.x) * Math.sin(rotRads)
          + (corners[corner].y + dY - center.y) * Math.cos(rotRads));

      rotate(reverseAngle);

      dX = center.x + (rotatedX - corners[corner].x);
      dY = center.y + (rotatedY - corners[corner].y);
    }

    // Drag corner
    corners[corner].x += dX;
    corners[corner].y += dY;

    // Clockwise and counter-clockwise neighbors for drag operation
    int clockwiseIndex = (corner + 1) % 4, counterclockwiseIndex = (corner + 3) % 4;

    // Tall adjustment
    if (corner % 2 == 0) {
      corners[counterclockwiseIndex].x += dX;
      corners[clockwiseIndex].y += dY;
    }
    // Wide adjustment
    else {
      corners[clockwiseIndex].x += dX;
      corners[counterclockwiseIndex].y += dY;
    }

    // Recentered before rotating back, so the rotation pivots on the new shape.
    updateCenter();

    // Restore rotation
    rotate(rotAngle);

    //Align with original opposite corner
    translate(lastOpposite.x - corners[opposite].x, lastOpposite.y - corners[opposite].y);
  }

  /**
   * Move entire quad
   * 
   * @param dX Amount to move on x-axis
   * @param dY Amount to move on y-axis
   */
  public void translate(float dX, float dY) {
    for (var corner : corners) {
      corner.x += dX;
      corner.y += dY;
    }
    center.x += dX;
    center.y += dY;
  }

  /**
   * Rotate quad by angle
   * 
   * @param angle Amount to rotate
   */
  public void rotate(float angle) {
    // Copied because translate sets the center to zero.
    var oldCenter = new Point2(center.x, center.y);
    translate(-center.x, -center.y); // Move center to origin

    // Apply rotational matrix
    float x, y;
    // Angles are in degrees. With y pointing down, a positive angle turns clockwise on screen.
    var theta = Math.toRadians(angle);
    for (var corner : corners) {
      x = corner.x;
      y = corner.y;

      corner.x = (float) (x * Math.cos(theta) - y * Math.sin(theta));
      corner.y = (float) (x * Math.sin(theta) + y * Math.cos(theta));
    }

    translate(oldCenter.x, oldCenter.y); // Move center back
  }

  /**
   * Scale in/out from center
   * 
   * @param factor Factor to scale
   */
  public void scale(float factor) {
    for (var corner : corners) {
      // The center stays fixed. A factor of 0 collapses the quad to the center, and a negative
      // factor mirrors it through the center.
      corner.x = center.x + (corner.x - center.x) * factor;
      corner.y = center.y + (corner.y - center.y) * factor;
    }
  }

  /**
   * Reset to simple rect
   * 
   * @param left   Left bound
   * @param top    Top bound
   * @param right  Right bound
   * @param bottom Bottom bound
   */
  public void setRect(float left, float top, float right, float bottom) {
    // Corners run clockwise from top-left with y pointing down, matching the diagram.
    setCorners(left, top, right, top, right, bottom, left, bottom);
  }

  public void setCorners(float x0, float y0,
      float x1, float y1,
      float x2, float y2,
      float x3, float y3) {
    corners[0].x = x0; // P1
    corners[0].y = y0;
    corners[1].x = x1; // P2
    corners[1].y = y1;
    corners[2].x = x2; // P3
    corners[2].y = y2;
    corners[3].x = x3; // P4
    corners[3].y = y3;

    updateCenter();
  }

  @Override
  public String toString() {
    return "[top left: " + corners[0].x + "," + corners[0].y + "], " +
        "[top right: " + corners[1].x + "," + corners[1].y + "], " +
        "[bottom right: " + corners[2].x + "," + corners[2].y + "], " +
        "[bottom left: " + corners[3].x + "," + corners[3].y + "], ";

  }

  public float getWidth() {
    // Length of the P1-P2 edge, so the value still holds after rotation.
    return Point2.distance(getTopLeft().x, getTopLeft().y,
        getTopRight().x, getTopRight().y);
  }
}
