/*
 * Paints a radial gradient centred on the bitmap through a canvas, over the pixels already there.
 * createParams packs radius, colours and positions into the Bundle that apply reads. The static
 * drawGradient does the drawing and is also used directly by GenericFilter for its vignette step.
 */
package basicfilters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.Bundle;

import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.ImageFilter;

/**
 * Draws a radial gradient, centred on the bitmap, over it. The radius is a fraction of the longer
 * side; beyond it the last colour continues. Without params nothing is drawn.
 */
public class GradientOverlayFilter implements ImageFilter {
  private static final String KEY_RADIUS = "radius";
  private static final String KEY_COLORS = "colors";
  private static final String KEY_POSITIONS = "positions";

  public static Bundle createParams(float radius, int[] colors, float[] positions) {
    Bundle bundle = new Bundle();
    bundle.putFloat(KEY_RADIUS, radius);
    bundle.putIntArray(KEY_COLORS, colors);
    bundle.putFloatArray(KEY_POSITIONS, positions);
    return bundle;
  }

  @Override
  public CanvasTarget apply(Context context, Bitmap bitmap, Bundle params) throws FilterException {
    CanvasTarget target = CanvasTarget.ofBitmap(bitmap);
    // The colour array alone decides whether anything is drawn; a missing radius reads as 0, which
    // drawGradient then raises to a 1 px radius.
    if (params != null && params.getIntArray(KEY_COLORS) != null) {
      drawGradient(target.getCanvas(), bitmap.getWidth(), bitmap.getHeight(), params.getFloat(KEY_RADIUS),
          params.getIntArray(KEY_COLORS), params.getFloatArray(KEY_POSITIONS));
    }
    return target;
  }

  static void drawGradient(Canvas canvas, int w, int h, float radius, int[] colors, float[] positions) {
    // The radius is scaled by the longer side, e.g. 0.75 on an 800x600 bitmap gives 600 px, and is
    // held at 1 or more because RadialGradient rejects a radius that is not positive.
    float r = Math.max(1f, radius * Math.max(w, h));
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // CLAMP extends the last colour beyond r, so corners outside the circle are still painted;
    // null positions spread the colours evenly.
    paint.setShader(new RadialGradient(w / 2f, h / 2f, r, colors, positions, Shader.TileMode.CLAMP));
    canvas.drawRect(0, 0, w, h, paint);
  }
}
