/*
 * Gives a fresher look with one saturation matrix from EffectUtils, applied by a MatrixFilter that
 * is made new on each call.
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
 * Fresh: brighter and more saturated colours.
 */
public class FreshFilter implements ImageFilter {

  @Override
  public CanvasTarget apply(Context context, Bitmap bitmap, Bundle params) throws FilterException {
    // Only the three builder arguments tell this filter apart from the other saturation-matrix
    // filters.
    return new MatrixFilter().apply(context, bitmap,
        MatrixFilter.createParams(EffectUtils.buildSaturationMatrix(1.4f, 0.05f, 0.08f)));
  }
}
