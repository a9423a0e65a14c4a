package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import basicfilters.MatrixFilter;

import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.ImageFilter;

/**
 * Black and white only: pixels whose brightness is below 128 become black, the others white.
 */
public class BinaryFilter implements ImageFilter {

  @Override
  public CanvasTarget apply(Context context, Bitmap bitmap, Bundle params) throws FilterException {
    // Each channel becomes 255 * (luma - 127.5), which the filter clamps to 0 or 255.
    float r = 0.299f * 255, g = 0.587f * 255, b = 0.114f * 255, o = -127.5f * 255;
    return new MatrixFilter().apply(context, bitmap, MatrixFilter.createParams(new float[] {
        r, g, b, 0, o,
        r, g, b, 0, o,
        r, g, b, 0, o,
        0, 0, 0, 1, 0}));
  }
}
