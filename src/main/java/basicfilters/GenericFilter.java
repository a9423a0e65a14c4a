package basicfilters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import app.filters.EffectUtils;

import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.filters.basic.GenericFilterParams;

/**
 * Runs the enabled steps of a GenericFilterParams on the bitmap, in place and in this order:
 * saturation/contrast/brightness, the secondary colour matrix, the radial vignette, then the
 * overlay image stretched over the whole bitmap. Without params the bitmap is left as it is.
 */
public class GenericFilter implements ImageFilter {
  private static final String KEY_PARAMS = "params";

  public static Bundle createParams(GenericFilterParams params) {
    Bundle bundle = new Bundle();
    bundle.putParcelable(KEY_PARAMS, params);
    return bundle;
  }

  @Override
  public CanvasTarget apply(Context context, Bitmap bitmap, Bundle bundle) throws FilterException {
    CanvasTarget target = CanvasTarget.ofBitmap(bitmap);
    GenericFilterParams p = bundle == null ? null : (GenericFilterParams) bundle.getParcelable(KEY_PARAMS);
    if (p == null) {
      return target;
    }
    if (p.colorSettingsEnabled) {
      MatrixFilter.applyMatrix(bitmap, EffectUtils.buildSaturationMatrix(p.saturation, p.contrast, p.brightness));
    }
    if (p.secondaryMatrixEnabled && p.secondaryMatrix != null) {
      MatrixFilter.applyMatrix(bitmap, p.secondaryMatrix);
    }
    int w = bitmap.getWidth();
    int h = bitmap.getHeight();
    if (p.vignetteEnabled && p.vignetteColors != null) {
      GradientOverlayFilter.drawGradient(target.getCanvas(), w, h, p.vignetteRadius, p.vignetteColors, p.vignettePositions);
    }
    if (p.overlayEnabled && p.overlayBitmapUri != null) {
      EffectUtils.drawNamedBitmap(target.getCanvas(), context, p.overlayBitmapUri, w, h, p.overlayAlpha);
    }
    return target;
  }
}
