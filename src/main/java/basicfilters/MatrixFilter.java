/*
 * Multiplies every pixel of a mutable bitmap by a 4x5 colour matrix. It reads all pixels into one
 * int array, transforms them and writes them back in a single setPixels call. apply unpacks the
 * matrix from a Bundle made by createParams, and GenericFilter calls applyMatrix directly.
 */
package basicfilters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.ImageFilter;

/**
 * Applies a 4x5 colour matrix (the android ColorMatrix layout) to every pixel of the bitmap, in
 * place. Results are clamped to 0..255. Without params the bitmap is left as it is.
 */
public class MatrixFilter implements ImageFilter {
  private static final String KEY_MATRIX = "matrix";

  public static Bundle createParams(float[] matrix) {
    Bundle bundle = new Bundle();
    bundle.putFloatArray(KEY_MATRIX, matrix);
    return bundle;
  }

  @Override
  public CanvasTarget apply(Context context, Bitmap bitmap, Bundle params) throws FilterException {
    float[] m = params == null ? null : params.getFloatArray(KEY_MATRIX);
    if (m != null) {
      applyMatrix(bitmap, m);
    }
    return CanvasTarget.ofBitmap(bitmap);
  }

  static void applyMatrix(Bitmap bitmap, float[] m) throws FilterException {
    // Checked first so an immutable bitmap fails before the full pixel pass rather than at
    // setPixels.
    if (!bitmap.isMutable()) {
      throw new FilterException("bitmap is immutable");
    }
    int w = bitmap.getWidth();
    int h = bitmap.getHeight();
    int[] pixels = new int[w * h];
    bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
    for (int i = 0; i < pixels.length; i++) {
      int c = pixels[i];
      // The unsigned shift makes an opaque alpha read as 255 rather than a negative number.
      int a = c >>> 24;
      int r = (c >> 16) & 0xff;
      int g = (c >> 8) & 0xff;
      int b = c & 0xff;
      // Each output channel is a dot product plus an offset; e.g. 1 at m[0], m[6], m[12] and m[18]
      // with zeros elsewhere leaves every pixel unchanged.
      int nr = clamp(m[0] * r + m[1] * g + m[2] * b + m[3] * a + m[4]);
      int ng = clamp(m[5] * r + m[6] * g + m[7] * b + m[8] * a + m[9]);
      int nb = clamp(m[10] * r + m[11] * g + m[12] * b + m[13] * a + m[14]);
      int na = clamp(m[15] * r + m[16] * g + m[17] * b + m[18] * a + m[19]);
      pixels[i] = (na << 24) | (nr << 16) | (ng << 8) | nb;
    }
    bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
  }

  private static int clamp(float v) {
    // Truncates toward zero, so 127.9 becomes 127; NaN fails both tests and casts to 0.
    return v <= 0 ? 0 : (v >= 255 ? 255 : (int) v);
  }
}
