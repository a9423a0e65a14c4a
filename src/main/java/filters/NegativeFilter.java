/*
 * Inverts the colours by passing the NEGATIVE video filter's matrix to MatrixFilter, so the photo
 * matches the video effect.
 */
package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import basicfilters.MatrixFilter;

import com.ixneren.common.android.video.VideoFilters;
import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.ImageFilter;

/**
 * Negative: each colour channel becomes 255 minus its value; alpha is kept.
 */
public class NegativeFilter implements ImageFilter {

  @Override
  public CanvasTarget apply(Context context, Bitmap bitmap, Bundle params) throws FilterException {
    // VideoFilters is asked for the matrix by the constant's name, and its array becomes the
    // filter parameters.
    return new MatrixFilter().apply(context, bitmap,
        MatrixFilter.createParams(VideoFilters.getFilterMatrix(VideoFilters.FilterType.NEGATIVE.name()).getArray()));
  }
}
