/*
 * Applies a cool tint by passing the COOL video filter's colour matrix to MatrixFilter, keeping
 * the photo effect the same as the video one.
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
 * Cool tint: +10 red and green, +60 blue, as in the COOL video filter.
 */
public class CoolFilter implements ImageFilter {

  @Override
  public CanvasTarget apply(Context context, Bitmap bitmap, Bundle params) throws FilterException {
    // name() turns the enum constant into the key that VideoFilters uses to find the matrix.
    return new MatrixFilter().apply(context, bitmap,
        MatrixFilter.createParams(VideoFilters.getFilterMatrix(VideoFilters.FilterType.COOL.name()).getArray()));
  }
}
