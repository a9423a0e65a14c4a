/*
 * Checks BrushRenderer at scale 2: the stamp bitmap it builds for a brush, and drawBrush with
 * brushes of kinds 0, 2 and 3 on a 100×100 white picture. The stamp is drawn centred on the given
 * point, and the assertions fix what each kind does there: paint its colour, clear alpha, or copy
 * pixels from the first bitmap argument.
 */
package app.imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.ixneren.common.android.media.model.DrawingBrush;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrushRendererTest {

  private static Bitmap filled(int color) {
    Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    return bitmap;
  }

  @Test
  public void stampsPaintEraseAndCloneWhereTheyAreDrawn() {
    // Scale 2 doubles the brush radius, so radius 10 gives a circle of radius 20 in a stamp 2 × 20
    // = 40 px wide.
    BrushRenderer renderer = new BrushRenderer(2);
    DrawingBrush pen = new DrawingBrush(0, 10f);
    pen.setColor(Color.RED);

    // Radius 10 at scale 2: a 40 px stamp holding a filled circle of radius 20.
    Bitmap stamp = renderer.createBrushBitmap(pen);
    assertEquals(40, stamp.getWidth());
    // (20,20) is the stamp's centre; the corner (1,1) lies outside the circle and must stay fully
    // transparent.
    assertEquals(Color.RED, stamp.getPixel(20, 20));
    assertEquals(0, Color.alpha(stamp.getPixel(1, 1)));

    // A soft brush fades out towards its edge.
    DrawingBrush soft = new DrawingBrush(0, 10f, 0, 0.5f);
    soft.setColor(Color.RED);
    Bitmap softStamp = renderer.createBrushBitmap(soft);
    int middle = Color.alpha(softStamp.getPixel(20, 20));
    int edge = Color.alpha(softStamp.getPixel(20, 34));
    assertTrue(middle + " > " + edge, middle > edge && edge > 0);

    Bitmap picture = filled(Color.WHITE);
    Canvas canvas = new Canvas(picture);
    // Stamped at (50,50): (80,80) is 30√2 ≈ 42 px away, outside the radius of 20, so it stays
    // white.
    renderer.drawBrush(picture, canvas, 50, 50, pen, stamp);
    assertEquals(Color.RED, picture.getPixel(50, 50));
    assertEquals(Color.WHITE, picture.getPixel(80, 80));

    DrawingBrush eraser = new DrawingBrush(2, 10f);
    renderer.drawBrush(picture, canvas, 50, 50, eraser, renderer.createBrushBitmap(eraser));
    // Kind 2 clears the picture's alpha where it is stamped.
    assertEquals(0, Color.alpha(picture.getPixel(50, 50)));

    // The clone brush paints the source picture at the same place.
    Bitmap source = filled(Color.BLUE);
    DrawingBrush clone = new DrawingBrush(3, 10f);
    clone.setColor(Color.BLACK);
    // The first argument here is the blue source, so the stamp copies blue instead of the brush's
    // black; (20,45) is 25 px from (20,20) and stays white.
    renderer.drawBrush(source, canvas, 20, 20, clone, renderer.createBrushBitmap(clone));
    assertEquals(Color.BLUE, picture.getPixel(20, 20));
    assertEquals(Color.WHITE, picture.getPixel(20, 45));
  }
}
