package app.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.os.Bundle;

import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.ImageFilter.CanvasTarget;

import basicfilters.MatrixFilter;

/**
 * Stretches contrast with one MatrixFilter pass on the source. Blue gets a gain 1.2 times that of
 * red and green, then the target wrapped at the start is returned.
 */
public class WashFilter implements ImageFilter {

	@Override
	public CanvasTarget apply(Context context, Bitmap sourceBitmap,
			Bundle giftParams) throws FilterException {
		
        CanvasTarget result = CanvasTarget.ofBitmap(sourceBitmap);

		
		ColorMatrix colorMatrix1 = new ColorMatrix();
		
		
 
		float a = 2.1f;
		float b = 140.24998f;
		
		// A channel of 100 gives 2.1*100 - 140.25 = 69.75 for red and green, and 2.52*100 - 140.25
		// = 111.75 for blue. Red and green values below about 67 fall below zero.
		colorMatrix1.set(new float[] { 
				a, 0, 0, 0, -b, 
				0, a, 0, 0, -b, 
				0, 0, a*1.2f, 0, -b, 
				0, 0, 0, 1,  0 });
		
		new MatrixFilter().apply(context, sourceBitmap, MatrixFilter.createParams(colorMatrix1.getArray()));
				
		return result;
	}

}
