/*
 * Makes a contrasty grayscale by running a single colour matrix, built by
 * EffectUtils.buildSaturationMatrix, through MatrixFilter and returning its target.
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
 * Contrasty grayscale: saturation 0 with contrast raised by half.
 */
public class BlackWhiteAltFilter implements ImageFilter {

  @Override
  public CanvasTarget apply(Context context, Bitmap bitmap, Bundle params) throws FilterException {
    // A new MatrixFilter is made on each call, so no state carries over from one image to the
    // next.
    return new MatrixFilter().apply(context, bitmap,
        MatrixFilter.createParams(EffectUtils.buildSaturationMatrix(0f, 0.5f, -0.25f)));
  }
}
