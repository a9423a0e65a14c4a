package app.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.ImageFilter.CanvasTarget;

import basicfilters.MatrixFilter;

/**
 * Raises contrast with a single MatrixFilter pass over the source and returns that filter's result
 * directly.
 */
public class HighContrastFilter implements ImageFilter {
	
	@Override
	public CanvasTarget apply(Context context, Bitmap sourceBitmap,
			Bundle giftParams) throws FilterException {

		float a = 200;
		// On an opaque pixel a channel v becomes 200v + 255 - 32640. So 161 comes out negative,
		// 162 gives 15, and 164 and above exceed 255.
		float b = 32640;
		
		MatrixFilter filter = new MatrixFilter();
		return filter.apply(context, sourceBitmap, 
				MatrixFilter.createParams(new float[]{
					a, 0, 0, 1, -b,
					0, a, 0, 1, -b,
					0, 0, a, 1, -b,
					0, 0, 0, 1, 0
				}));
	}

}
