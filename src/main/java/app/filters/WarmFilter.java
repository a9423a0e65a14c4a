package app.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.ImageFilter.CanvasTarget;

import basicfilters.GradientOverlayFilter;
import basicfilters.MatrixFilter;

/**
 * Runs buildSaturationMatrix through MatrixFilter and then a gradient overlay whose alpha grows
 * toward the edge. Both run on the source, which was wrapped in the returned target first.
 */
public class WarmFilter implements ImageFilter {

	@Override
	public CanvasTarget apply(Context context, Bitmap sourceBitmap,
			Bundle giftParams) throws FilterException {
		CanvasTarget result = CanvasTarget.ofBitmap(sourceBitmap);

		
		// Contrast 1.5 gives c=2.5 and brightness gives an offset of about -185. A gray of 100
		// stays gray and becomes 2.5*100 - 185 = 65.
		float[] mat = EffectUtils.buildSaturationMatrix(0.8f, 1.5f, -0.7254902f);
		

		new MatrixFilter().apply(context, sourceBitmap, MatrixFilter.createParams(mat));
		
		new GradientOverlayFilter().apply(context, sourceBitmap, GradientOverlayFilter.createParams(0.65f, new int[]{0x0AFFFFFF, 0x0AFFFFFF, 0x60000000 , 0xA0000000},
                new float[]{0f, 0.6f, 0.9f, 1f}));		
		return result;
	}

}
