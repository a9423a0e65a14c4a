/*
 * Gives a pop-art look in two passes: a strong saturation matrix from EffectUtils runs through
 * MatrixFilter, and then every pixel of the bitmap is posterised channel by channel.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import app.filters.EffectUtils;

import basicfilters.MatrixFilter;

import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.ImageFilter;

/**
 * Pop art: colours pushed to strong saturation, then each channel posterised to four flat levels
 * (0, 85, 170, 255).
 */
public class AndyFilter implements ImageFilter {

  @Override
  public CanvasTarget apply(Context context, Bitmap bitmap, Bundle params) throws FilterException {
    // The target from the matrix pass is what the method returns.
    CanvasTarget target = new MatrixFilter().apply(context, bitmap,
        MatrixFilter.createParams(EffectUtils.buildSaturationMatrix(2f, 0.2f, 0)));
    int w = bitmap.getWidth();
    int h = bitmap.getHeight();
    int[] pixels = new int[w * h];
    bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
    for (int i = 0; i < pixels.length; i++) {
      int c = pixels[i];
      // Alpha is kept, and each colour channel is replaced by the level of its band.
      pixels[i] = (c & 0xff000000) | (posterize((c >> 16) & 0xff) << 16)
          | (posterize((c >> 8) & 0xff) << 8) | posterize(c & 0xff);
    }
    bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    return target;
  }

  private static int posterize(int v) {
    // v / 64 splits 0..255 into four bands, and the cap at 3 catches 255. For example, 200 gives
    // 3, which becomes 255, and 100 gives 1, which becomes 85.
    return Math.min(3, v / 64) * 85;
  }
}
