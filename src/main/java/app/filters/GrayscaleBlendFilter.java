/*
 * Copies the color image first. The source then gets a gray pass and a contrast pass and is drawn
 * at half opacity over the copy, which also gets a black vignette and is returned. The copy must
 * be taken before the two MatrixFilter passes run on sourceBitmap, because those passes and the
 * later draw both use the source.
 */
package app.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.Paint;
import android.os.Bundle;

import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.ImageFilter.CanvasTarget;
import com.ixneren.imagefilters.filters.basic.GenericFilterParams;

import basicfilters.GenericFilter;
import basicfilters.MatrixFilter;

public class GrayscaleBlendFilter implements ImageFilter {

	@Override
	public CanvasTarget apply(Context context, Bitmap sourceBitmap, Bundle params) 
			throws FilterException {
		Bitmap outputBitmap = sourceBitmap.copy(Config.ARGB_8888, true);
		
		ColorMatrix colorMatrix = new ColorMatrix();
		colorMatrix.setSaturation(0.0f);
		float[] mat = colorMatrix.getArray();

		MatrixFilter matFilter = new MatrixFilter();
		matFilter.apply(context, sourceBitmap, MatrixFilter.createParams(mat));
		
		// contrast
		float a = 255;
		// Read as a 4x5 color matrix on an opaque pixel, a channel v becomes 255v + 255 - 32640 =
		// 255(v - 127). Values up to 127 fall to 0 or below, and values of 128 and up reach 255 or
		// above.
		float b = 128*a;

		matFilter.apply(context, sourceBitmap, 
				MatrixFilter.createParams(new float[]{
					a, 0, 0, 1, -b,
					0, a, 0, 1, -b,
					0, 0, a, 1, -b,
					0, 0, 0, 1, 0
				}));

		CanvasTarget result = CanvasTarget.ofBitmap(outputBitmap);
		Canvas canvas = result.getCanvas();

		Paint paint = new Paint();

		// An alpha of 128 out of 255 blends the gray source roughly half and half with the color
		// copy.
		paint.setAlpha(128);
		canvas.drawBitmap(sourceBitmap, 0, 0, paint);
		
// add vignette
		
		GenericFilter genericFilter = new GenericFilter();
		GenericFilterParams genericFilterParams = new GenericFilterParams();
		
		genericFilterParams.vignetteEnabled = true;
		genericFilterParams.vignetteRadius = 0.95f;
		// The vignette runs from transparent black at position 0 to opaque black at position 1.
		// Colors and positions pair up by index.
		genericFilterParams.vignetteColors = new int[]{0x00000000, 0xff000000};
		genericFilterParams.vignettePositions = new float[]{0f, 1f};
		
 	genericFilter.apply(context, outputBitmap, GenericFilter.createParams(genericFilterParams));
 		return result;
	}

}
