/*
 * Gives a low-key look with one saturation matrix from EffectUtils that MatrixFilter applies,
 * returning the filtered target.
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
 * Low key: colours slightly desaturated and darkened, with a little more contrast.
 */
public class DarkyFilter implements ImageFilter {

  @Override
  public CanvasTarget apply(Context context, Bitmap bitmap, Bundle params) throws FilterException {
    // The three arguments go to the matrix builder as given, and changing them changes this
    // filter's look everywhere it is used.
    return new MatrixFilter().apply(context, bitmap,
        MatrixFilter.createParams(EffectUtils.buildSaturationMatrix(0.9f, 0.2f, -0.25f)));
  }
}
