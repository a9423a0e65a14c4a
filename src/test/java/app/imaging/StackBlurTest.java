package app.imaging;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StackBlurTest {

  @Test
  public void blurSpreadsAnEdgeByTheTentWeightsAndKeepsAlpha() {
    // Black on the left half, white on the right; the bottom row is half transparent.
    Bitmap bitmap = Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888);
    for (int y = 0; y < 10; y++) {
      for (int x = 0; x < 40; x++) {
        int alpha = y == 9 ? 0x80 : 0xFF;
        bitmap.setPixel(x, y, x < 20 ? Color.argb(alpha, 0, 0, 0) : Color.argb(alpha, 255, 255, 255));
      }
    }

    new StackBlur(bitmap).blur(3);

    // Radius 3 weighs the neighbours 1,2,3,4,3,2,1 (sum 16): x=19 sees 3+2+1 white, x=20 sees 4+3+2+1.
    assertEquals(0, Color.red(bitmap.getPixel(15, 4)));
    assertEquals(255 * 6 / 16, Color.red(bitmap.getPixel(19, 4)));
    assertEquals(255 * 10 / 16, Color.red(bitmap.getPixel(20, 4)));
    assertEquals(255, Color.red(bitmap.getPixel(24, 4)));
    // Rows are alike, so the vertical pass changes nothing; alpha is kept.
    assertEquals(bitmap.getPixel(19, 0), bitmap.getPixel(19, 8));
    assertEquals(0x80, Color.alpha(bitmap.getPixel(19, 9)));
  }
}
