/*
 * Tints with champagne gold through the matrix of the GOLD video filter, which MatrixFilter
 * applies, so stills and video share one tint.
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
 * Champagne gold tint: +30 red, +10 green, -60 blue, as in the GOLD video filter.
 */
public class ChampaignFilter implements ImageFilter {

  @Override
  public CanvasTarget apply(Context context, Bitmap bitmap, Bundle params) throws FilterException {
    // The lookup goes by the name of the GOLD constant, and the array it returns becomes the
    // MatrixFilter parameters.
    return new MatrixFilter().apply(context, bitmap,
        MatrixFilter.createParams(VideoFilters.getFilterMatrix(VideoFilters.FilterType.GOLD.name()).getArray()));
  }
}
