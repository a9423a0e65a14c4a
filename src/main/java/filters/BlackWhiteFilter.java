/*
 * Makes grayscale for still images by reusing the colour matrix of the B_W video filter, so photos
 * and video frames get the same weights.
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
 * Grayscale, with the same weights as the B_W video filter.
 */
public class BlackWhiteFilter implements ImageFilter {

  @Override
  public CanvasTarget apply(Context context, Bitmap bitmap, Bundle params) throws FilterException {
    // The matrix is looked up by the enum constant's name() string, and its float array is passed
    // to MatrixFilter.
    return new MatrixFilter().apply(context, bitmap,
        MatrixFilter.createParams(VideoFilters.getFilterMatrix(VideoFilters.FilterType.B_W.name()).getArray()));
  }
}
