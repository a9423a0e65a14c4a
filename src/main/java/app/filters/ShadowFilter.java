package app.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.ImageFilter.CanvasTarget;
import com.ixneren.imagefilters.TitleRes;

import basicfilters.MatrixFilter;

/**
 * Darkens the source through one MatrixFilter pass and then draws the overlayD drawable at full
 * opacity on the canvas of the result wrapped at the start.
 */
public class ShadowFilter implements ImageFilter {

	@Override
	public CanvasTarget apply(Context context, Bitmap sourceBitmap, Bundle params)
			throws FilterException {
		CanvasTarget result = CanvasTarget.ofBitmap(sourceBitmap);

		// darken, blue more than red and green
	
		float i = -60;

		// The offsets are -60 for red and green and -90 for blue. A gray of 100 becomes 40, 40,
		// 10.
		new MatrixFilter().apply(context, sourceBitmap, 
				MatrixFilter.createParams(new float[]{
					1, 0, 0, 0, i,
					0, 1, 0, 0, i,
					0, 0, 1, 0, i-30,
					0, 0, 0, 1, 0
				}));
		
		EffectUtils.drawResource(result.getCanvas(), context, TitleRes.overlayD, sourceBitmap.getWidth(), sourceBitmap.getHeight());
		return result;
	}

	
}
