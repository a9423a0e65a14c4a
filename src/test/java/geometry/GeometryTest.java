/*
 * Tests of the geometry helpers: a Quadrilateral frame that rotates about its center, hit tests
 * points and keeps the opposite corner fixed while one corner is dragged; a LineSegment point
 * lookup with and without clamping; and clamping, rounding and angle normalising helpers.
 */
package geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeometryTest {

  @Test
  public void stickerFrameRotatesAroundItsCenterAndHitTests() {
    Quadrilateral frame = new Quadrilateral();
    frame.setRect(0, 0, 100, 50);
    // With y pointing down, turning the top-left corner (0,0) by 90 about the center (50,25) moves
    // its offset (-50,-25) to (25,-50), which gives (75,-25).
    frame.rotate(90);

    assertEquals(90f, frame.getAngle(), 0.01f);
    assertEquals(50f, frame.getCenter().x, 0.01f);
    assertEquals(25f, frame.getCenter().y, 0.01f);
    // the top-left corner turned clockwise to the right of the center
    assertEquals(75f, frame.getTopLeft().x, 0.01f);
    assertEquals(-25f, frame.getTopLeft().y, 0.01f);
    // The turned frame covers x 25..75 and y -25..75, so (50,70) is inside and (5,25) is not.
    assertTrue(frame.contains(50, 70));
    assertFalse(frame.contains(5, 25));
    // The width is measured along the frame's own side, so rotation leaves it at 100.
    assertEquals(100f, frame.getWidth(), 0.01f);
  }

  @Test
  public void draggingACornerKeepsTheOppositeCornerInPlace() {
    Quadrilateral frame = new Quadrilateral();
    frame.setRect(0, 0, 100, 100);
    frame.rotate(30);
    Point2 opposite = new Point2(frame.getTopLeft());

    // The test expects corner 2 to be the one opposite the top-left corner, and expects the angle
    // to survive the drag.
    frame.dragCorner(2, 20, 10);

    assertEquals(opposite.x, frame.getTopLeft().x, 0.01f);
    assertEquals(opposite.y, frame.getTopLeft().y, 0.01f);
    assertEquals(30f, frame.getAngle(), 0.01f);
  }

  @Test
  public void pointAlongSegmentIsClampedOnlyWhenAsked() {
    LineSegment edge = new LineSegment(0, 0, 30, 40);
    PointD out = new PointD();

    // The segment is 50 long, so 100 is clamped to its end, (30,40).
    edge.pointAt(100, out);
    assertEquals(new Point2(30, 40), out);
    // Without clamping, the point goes past the end: x reaches 60, twice the end's 30.
    edge.pointAtRatio(100, out, false);
    assertEquals(60f, out.x, 0.01f);
  }

  @Test
  public void clampingAndRounding() {
    assertEquals(3, Interpolation.clampInt(7, 0, 3));
    assertEquals(-3, FloatMath.roundAwayFromZero(-2.1f));
    // -π/2 radians is -90°, and normalising into 0..360 gives 270.
    assertEquals(270f, FloatMath.toNormalizedDegrees((float) -Math.PI / 2), 0.01f);
  }
}
