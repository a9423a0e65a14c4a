package geometry;

public class LineSegment {
  public enum IntersectionResult {
    NOT_INTERSCTING, INTERSCTING, COLLINEAR
  }

  /**
   * Angle between the x-axis and the direction from point 1 to point 2, with the y-axis pointing down
   * 
   * @param x1 x-axis of Point1
   * @param y1 y-axis of Point1
   * @param x2 x-axis of Point2
   * @param y2 y-axis of Point2
   * @return Angle in radians
   */
  public static float angleBetween(float x1, float y1, float x2, float y2) {
    // Using y1 - y2 flips the sign, so angles grow counterclockwise on screen with y pointing
    // down. Example: (0,0) to (1,-1) gives pi/4. The result lies in (-pi, pi].
    float angle = (float) Math.atan2(y1 - y2, x2 - x1);
    return angle;
  }

  /**
   * Intersects the infinite lines through both segments, not bounded by their endpoints. Parallel
   * lines give a zero denominator, and float division then yields infinity or NaN rather than an
   * exception.
   */
  public static void computeIntersection(LineSegment L1, LineSegment L2, Point2 out) {
    float x1 = L1.startX;
    float x2 = L1.endX;
    float y1 = L1.startY;
    float y2 = L1.endY;

    float x3 = L2.startX;
    float x4 = L2.endX;
    float y3 = L2.startY;
    float y4 = L2.endY;

    float a1 = x1 * y2 - y1 * x2;
    float b1 = x3 - x4;
    float a2 = x1 - x2;
    float b2 = x3 * y4 - y3 * x4;
    float b3 = y3 - y4;
    float a3 = y1 - y2;

    float denominator = a2 * b3 - a3 * b1;
    out.x = (a1 * b1 - a2 * b2) / denominator;
    out.y = (a1 * b3 - a3 * b2) / denominator;
  }

  /**
   * Classify how two line segments relate to each other
   */
  public static IntersectionResult checkIntersection(LineSegment L1, LineSegment L2) {
    float x1 = L1.startX;
    float x2 = L1.endX;
    float y1 = L1.startY;
    float y2 = L1.endY;

    float x3 = L2.startX; // part of the other line
    float x4 = L2.endX;
    float y3 = L2.startY;
    float y4 = L2.endY;

    float a1 = y2 - y1;
    float b1 = x1 - x2;
    float c1 = x2 * y1 - x1 * y2;

    // Compute r3 and r4.
    float r3 = a1 * x3 + b1 * y3 + c1;
    float r4 = a1 * x4 + b1 * y4 + c1;

    // Check signs of r3 and r4. If both point 3 and point 4 lie on
    // same side of line 1, the line segments do not intersect.
    if ((r3 > 0 && r4 > 0) || (r3 < 0 && r4 < 0)) {
      return IntersectionResult.NOT_INTERSCTING;
    }

    float a2 = y4 - y3;
    float b2 = x3 - x4;
    float c2 = x4 * y3 - x3 * y4;

    // Compute r1 and r2
    float r1 = a2 * x1 + b2 * y1 + c2;
    float r2 = a2 * x2 + b2 * y2 + c2;

    // Check signs of r1 and r2. If both point 1 and point 2 lie
    // on same side of second line segment, the line segments do
    // not intersect.
    if ((r1 > 0 && r2 > 0) || (r1 < 0 && r2 < 0)) {
      return IntersectionResult.NOT_INTERSCTING;
    }

    // Cross product of the two directions. Parallel segments that reach this point passed both
    // side tests, so a near-zero value means they lie on one line.
    float denominator = a1 * b2 - a2 * b1;

    if (denominator >= -0.0000000001f && denominator <= 0.0000000001f) {
      return IntersectionResult.COLLINEAR;
    } else {
      return IntersectionResult.INTERSCTING;
    }
  }

  /** Same as lengthOf. */
  public static float distance(float x1, float y1, float x2, float y2) {
    return lengthOf(x1, y1, x2, y2);
  }

  public static float lengthOf(float x1, float y1, float x2, float y2) {
    return Point2.distance(x1, y1, x2, y2);
  }

  public float startX, startY;
  public float endX, endY;

  public LineSegment() {
    // The default is the unit segment along the x-axis.
    this.set(0, 0, 1, 0);
  }

  public LineSegment(Point2 start, Point2 end) {
    this.set(start.x, start.y, end.x, end.y);
  }

  public LineSegment(float startX, float startY, float endX, float endY) {
    this.set(startX, startY, endX, endY);
  }

  /**
   * Clip line segment to region of interest.
   */
  public LineSegment clip(float leftX, int topY, int rightX, float bottomY) {
    float topXf = leftX;
    float bottomXf = rightX;
    float leftYf = topY;
    float rightYf = bottomY;

    // Nothing to do
    if (startX >= topXf && startX < bottomXf && endX >= topXf && endX < bottomXf && startY >= leftYf
        && startY < rightYf && endY >= leftYf && endY < rightYf) {
      return this;
    } else {

      // Vertical? Use straight +y calculations
      if (FloatMath.abs(startX - endX) < 0.000001f) {
        if (startX > topXf - 0.000001f && startX < bottomXf + 0.000001f) {
          float s = FloatMath.max(topY, Math.min(startY, endY));
          float e = FloatMath.smallerOf(rightYf, Math.max(startY, endY));
          if (s > e)
            return null;
          return new LineSegment(startX, s, startX, e);
        }
      }
      // Horizontal? Use straight +x calculations
      else if (FloatMath.abs(startY - endY) < 0.000001f) {
        if (startY > leftYf - 0.000001f && startY < rightYf + 0.000001f) {
          float s = FloatMath.largerOf(topXf, Math.min(startX, endX));
          float e = FloatMath.min(rightX, Math.max(startX, endX));
          if (s > e)
            return null;
          return new LineSegment(s, startY, e, startY);
        }
      }

      // Diagonal? Do intersections of edges
      else {
        // Region edges in the order left, right, top, bottom.
        LineSegment lines[] = { new LineSegment(topXf, leftYf, topXf, rightYf),
            new LineSegment(bottomXf, leftYf, bottomXf, rightYf),
            new LineSegment(topXf, leftYf, bottomXf, leftYf),
            new LineSegment(topXf, rightYf, bottomXf, rightYf) };
        Point2 firstIntersection = null, secondIntersection = null;

        for (int i = 0; i < 4; i++) {
          var result = checkIntersection(this, lines[i]);
          // Not intersecting? Try next
          if (result != IntersectionResult.INTERSCTING)
            continue;

          // If the line crosses two other lines, we know it's fully within this area
          if (firstIntersection != null) {
            // Crossing two edges means the segment enters and leaves the region. Two equal points
            // count as a single crossing at a corner.
            secondIntersection = this.intersectionWith(lines[i]);
            if (!firstIntersection.equals(secondIntersection))
              break;
            continue;
          }

          // Record first intersection
          firstIntersection = this.intersectionWith(lines[i]);
        }

        // If we have both intersections with an outside line, use as construct
        if (secondIntersection != null && !firstIntersection.equals(secondIntersection))
          return new LineSegment(firstIntersection, secondIntersection);
        // Otherwise, we have a partial, use added points
        else if (firstIntersection != null) {
          // Start is in area, use with surviving intersection
          if (startX >= topXf && startX < bottomXf && startY >= leftYf && startY < rightYf) {
            // Only one edge was crossed, so one endpoint lies inside. It keeps its role as start
            // or end.
            return new LineSegment(new Point2(startX, startY), firstIntersection);
          }
          // End is in area, use with surviving intersection
          else if (endX >= topXf && endX < bottomXf && endY >= leftYf && endY < rightYf) {
            return new LineSegment(firstIntersection, new Point2(endX, endY));
          }
        }

        return null;
      }

    }

    // Reached when a vertical or horizontal segment lies outside the region's band.
    return null;
  }

  public float getAngle() {
    return angleBetween(startX, startY, endX, endY);
  }

  /**
   * Compute line intersection
   * 
   * @param other Line to compare
   * @return Point of intersection
   */
  public Point2 intersectionWith(LineSegment other) {
    Point2 p = new Point2();
    computeIntersection(this, other, p);
    return p;
  }

  public float getLength() {
    return lengthOf(startX, startY, endX, endY);
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof LineSegment))
      return false;

    LineSegment other = (LineSegment) obj;
    // Exact float match that includes direction, so a reversed segment is not equal.
    return this.startX == other.startX && this.startY == other.startY &&
        this.endX == other.endX && this.endY == other.endY;
  }

  public void set(float startX, float startY, float endX, float endY) {
    this.startX = startX;
    this.startY = startY;
    this.endX = endX;
    this.endY = endY;
  }

  public void pointAt(float desiredLength, Point2 out) {
    // Clamped, so for a non-zero length, out lies between the endpoints.
    pointAtRatio(desiredLength, out, true);
  }

  public void pointAtRatio(float desiredLength, Point2 out, boolean clamp) {
    float dX = endX - startX;
    float dY = endY - startY;
    // A zero length gives a NaN or infinite ratio. Without clamping, length 10 and desiredLength
    // 15 give ratio 1.5, a point past the end.
    float ratio = desiredLength / getLength();
    if (clamp)
      ratio = Math.max(0, Math.min(1, ratio)); // Clamp to [0,1]

    out.set(startX + dX * ratio, startY + dY * ratio);
  }

  @Override
  public int hashCode() {
    return Float.floatToIntBits(startX * 3 + startY * 17 + endX * 113 * endY);
  }

  /**
   * Line representation
   */
  @Override
  public String toString() {
    // Whole coordinates print without decimals. For example, the default segment prints
    // "[0,0]-[1,0]".
    return "[" + Point2.formatCoordinate(startX, startY) + "]-[" +
        Point2.formatCoordinate(endX, endY) + "]";
  }
}
