package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import basicfilters.MatrixFilter;

import com.ixneren.common.android.video.VideoFilters;
import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.ImageFilter;

/**
 * Blue tint: the blue channel is scaled by 1.6, as in the BLUISH video filter.
 */
public class BluishFilter implements ImageFilter {

  @Override
  public CanvasTarget apply(Context context, Bitmap bitmap, Bundle params) throws FilterException {
    return new MatrixFilter().apply(context, bitmap,
        MatrixFilter.createParams(VideoFilters.getFilterMatrix(VideoFilters.FilterType.BLUISH.name()).getArray()));
  }
}
