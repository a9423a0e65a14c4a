package gameplay;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.ixneren.common.android.ThemeUtils;

/**
 * Colours for a panel that shows an image.
 */
public final class ColorPalette {
  private ColorPalette() {
  }

  /**
   * Returns {background, text}: the image's average colour, and black or white, whichever reads
   * better on it.
   */
  public static int[] extract(Bitmap bitmap) {
    Bitmap small = Bitmap.createScaledBitmap(bitmap, 8, 8, true);
    long r = 0;
    long g = 0;
    long b = 0;
    int count = small.getWidth() * small.getHeight();
    for (int y = 0; y < small.getHeight(); y++) {
      for (int x = 0; x < small.getWidth(); x++) {
        int c = small.getPixel(x, y);
        r += Color.red(c);
        g += Color.green(c);
        b += Color.blue(c);
      }
    }
    int background = Color.rgb((int) (r / count), (int) (g / count), (int) (b / count));
    return new int[] {background, ThemeUtils.contrastColor(background)};
  }
}
