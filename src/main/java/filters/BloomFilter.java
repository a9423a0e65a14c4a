package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import app.imaging.StackBlur;

import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.ImageFilter;

/**
 * Glow: the bright parts of the photo (above 160) are blurred and added back over it, so light
 * areas bleed softly into their surroundings. The blur radius is 3% of the shorter side.
 */
public class BloomFilter implements ImageFilter {
  private static final int THRESHOLD = 160;

  @Override
  public CanvasTarget apply(Context context, Bitmap bitmap, Bundle params) throws FilterException {
    CanvasTarget target = CanvasTarget.ofBitmap(bitmap);
    int w = bitmap.getWidth();
    int h = bitmap.getHeight();
    int[] pixels = new int[w * h];
    bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

    int[] highlights = new int[pixels.length];
    for (int i = 0; i < pixels.length; i++) {
      int c = pixels[i];
      highlights[i] = 0xff000000 | (bright((c >> 16) & 0xff) << 16) | (bright((c >> 8) & 0xff) << 8) | bright(c & 0xff);
    }
    Bitmap glow = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    glow.setPixels(highlights, 0, w, 0, 0, w, h);
    new StackBlur(glow).blur(Math.max(1, Math.min(w, h) * 3 / 100));
    glow.getPixels(highlights, 0, w, 0, 0, w, h);
    glow.recycle();

    for (int i = 0; i < pixels.length; i++) {
      int c = pixels[i];
      int g = highlights[i];
      pixels[i] = (c & 0xff000000)
          | (Math.min(255, ((c >> 16) & 0xff) + ((g >> 16) & 0xff)) << 16)
          | (Math.min(255, ((c >> 8) & 0xff) + ((g >> 8) & 0xff)) << 8)
          | Math.min(255, (c & 0xff) + (g & 0xff));
    }
    bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    return target;
  }

  /**
   * The part of a channel above the threshold, stretched to 0..255.
   */
  private static int bright(int v) {
    return v <= THRESHOLD ? 0 : (v - THRESHOLD) * 255 / (255 - THRESHOLD);
  }
}
