package filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import basicfilters.MatrixFilter;

import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.ImageFilter;

/**
 * Yolk: a warm egg-yolk yellow laid over the photo at a quarter strength.
 */
public class OverlayTrack implements ImageFilter {

  @Override
  public CanvasTarget apply(Context context, Bitmap bitmap, Bundle params) throws FilterException {
    // c * 0.75 + yolk * 0.25 for yolk (255, 190, 40)
    return new MatrixFilter().apply(context, bitmap, MatrixFilter.createParams(new float[] {
        0.75f, 0, 0, 0, 255 * 0.25f,
        0, 0.75f, 0, 0, 190 * 0.25f,
        0, 0, 0.75f, 0, 40 * 0.25f,
        0, 0, 0, 1, 0}));
  }
}
