package app.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;

import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.ImageFilter.CanvasTarget;
import com.ixneren.imagefilters.TitleRes;

import basicfilters.GradientOverlayFilter;
import basicfilters.MatrixFilter;

/**
 * Runs four steps in this order on the source. They are a warm channel offset, a saturation and
 * contrast matrix, a gradient overlay, and the overlayE drawable at 25% opacity. The drawable goes
 * last, so it sits on top of the color work.
 */
public class SoftGlowFilter implements ImageFilter {

	@Override
	public CanvasTarget apply(Context context, Bitmap sourceBitmap,
			Bundle params) throws FilterException {
		CanvasTarget result = CanvasTarget.ofBitmap(sourceBitmap);
		
		Canvas canvas = result.getCanvas();
		int w = sourceBitmap.getWidth();
		int h = sourceBitmap.getHeight();
		
		
		// This one MatrixFilter runs both color passes. In buildSaturationMatrix(1.8, -0.2, 0),
		// contrast -0.2 scales each color row by 0.8 and brightness 0 adds no offset. The gradient
		// that follows lets its alpha rise from its inner stops to the edge.
		MatrixFilter colorFilter = new MatrixFilter();

		// warm tint: raise red and green, lower blue
		colorFilter.apply(context, sourceBitmap, 
				MatrixFilter.createParams(new float[]{
					1, 0, 0, 0, 10,
					0, 1, 0, 0, 10,
					0, 0, 1, 0, -20,
					0, 0, 0, 1, 0
				}));

		
		// saturation and contrast
		

		colorFilter.apply(context, sourceBitmap, MatrixFilter.createParams(EffectUtils.buildSaturationMatrix(1.8f, -0.2f, 0)));
		
		// color shade
		new GradientOverlayFilter().apply(context, sourceBitmap, GradientOverlayFilter.createParams(0.65f, new int[]{0x11FFFFFF, 0x11FFFFFF, 0x40EEBBBB , 0xA0EEBBBB},
                new float[]{0f, 0.6f, 0.9f, 1f}));
		
		// An alpha of 0.25 becomes 63 of 255 in drawScaledBitmap.
		EffectUtils.drawResourceWithAlpha(canvas, context, TitleRes.overlayE, w, h, 0.25f);
		
		return result;
	}

	
}
