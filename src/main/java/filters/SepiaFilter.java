/*
 * Tones the photo sepia with one fixed colour matrix that MatrixFilter applies, and returns the
 * resulting target.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import basicfilters.MatrixFilter;

import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.ImageFilter;

/**
 * Sepia: the classic brown-toned mix of the three channels.
 */
public class SepiaFilter implements ImageFilter {

  @Override
  public CanvasTarget apply(Context context, Bitmap bitmap, Bundle params) throws FilterException {
    // Each of the first three rows mixes input red, green and blue for one output channel. The
    // weights sum to 1.351, 1.203 and 0.937, so a neutral gray comes out warmer, and the last row
    // keeps alpha.
    return new MatrixFilter().apply(context, bitmap, MatrixFilter.createParams(new float[] {
        0.393f, 0.769f, 0.189f, 0, 0,
        0.349f, 0.686f, 0.168f, 0, 0,
        0.272f, 0.534f, 0.131f, 0, 0,
        0, 0, 0, 1, 0}));
  }
}
