package app.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;

import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.ImageFilter.CanvasTarget;
import com.ixneren.imagefilters.TitleRes;

/**
 * Draws the overlayC drawable at full opacity over the source image, through the canvas of the
 * CanvasTarget that wraps it.
 */
public class OverlayFilter implements ImageFilter {

	@Override
	public CanvasTarget apply(Context context, Bitmap sourceBitmap,
			Bundle params) throws FilterException {
		CanvasTarget result = CanvasTarget.ofBitmap(sourceBitmap);

		Canvas canvas = result.getCanvas();
		// drawResource stretches each axis separately to the bitmap's size, so an overlay with
		// another aspect ratio is distorted rather than cropped.
		EffectUtils.drawResource(canvas, context, TitleRes.overlayC, sourceBitmap.getWidth(), sourceBitmap.getHeight());

		return result;
	}

}
