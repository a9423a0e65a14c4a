package app.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;

import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.ImageFilter.CanvasTarget;

/**
 * Redraws the source onto itself through a color matrix that scales the channels and then
 * desaturates. It then darkens a ring near the edge with applyVignette and returns the source
 * wrapped in a new CanvasTarget.
 */
public class VintageFilter implements ImageFilter {

	@Override
	public CanvasTarget apply(Context context, Bitmap sourceBitmap, Bundle params) throws FilterException {
		int w = sourceBitmap.getWidth();
		int h = sourceBitmap.getHeight();

		Canvas canvas = new Canvas(sourceBitmap);
		Paint paint = new Paint();
        paint.setAntiAlias(true);
		
		// adjust color

		ColorMatrix colorMatrix0 = new ColorMatrix();
		colorMatrix0.reset();
		double base = 0.7480315f;
		// With base near 0.748, red and blue scale by about 0.948 and green by about 1.148, which
		// pushes the image toward green.
		float r = (float) (0.2 + base);
		float g = (float) (base + 0.4);
		float b = (float) (0.2 + base);

		colorMatrix0.setScale(r, g, b, 1.0f);

		
        ColorMatrix saturationMatrix = new ColorMatrix();
        saturationMatrix.reset();
        saturationMatrix.setSaturation(0.85f);
        
        ColorMatrix temp = new ColorMatrix();
        temp.reset();
        // postConcat adds each matrix after the ones before it, so the scale runs first and the
        // 0.85 saturation runs on its output.
        temp.postConcat(colorMatrix0);
        temp.postConcat(saturationMatrix);
        
        paint.setColorFilter(new ColorMatrixColorFilter(temp));
        
		// The canvas draws into the bitmap it reads from, so the source must be mutable.
		canvas.drawBitmap(sourceBitmap, 0.0f, 0.0f, paint);
		
		
		// add vignette
		
		
		EffectUtils.applyVignette(sourceBitmap, 10);
		

		// applyVignette with range 10 leaves 95% of the half-width untouched. It blacks out pixels
		// more than 10 pixels beyond that radius.
		return CanvasTarget.ofBitmap(sourceBitmap);
	}
}
