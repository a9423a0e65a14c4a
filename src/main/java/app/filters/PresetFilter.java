package app.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.ImageFilter.CanvasTarget;
import com.ixneren.imagefilters.filters.basic.GenericFilterParams;

import basicfilters.GenericFilter;

/**
 * Fills one GenericFilterParams with color settings, a secondary matrix and a vignette. It runs
 * GenericFilter once on the source and returns that target unchanged.
 */
public class PresetFilter implements ImageFilter {

	@Override
	public CanvasTarget apply(Context context, Bitmap sourceBitmap,
			Bundle giftParams) throws FilterException {
		
		GenericFilter genericFilter = new GenericFilter();
		GenericFilterParams genericFilterParams = new GenericFilterParams();
		
		genericFilterParams.colorSettingsEnabled = true;
		genericFilterParams.saturation = 1f;
		genericFilterParams.contrast = 0.0f;
		genericFilterParams.brightness = 0.2f;
		genericFilterParams.secondaryMatrixEnabled = true;
		// Only the first row differs from identity: red is scaled by 1.6 and gets 1.6 in the fifth
		// column. The green, blue and alpha rows pass through.
		genericFilterParams.secondaryMatrix = new float[]{
				1.6f, 0, 0, 0, 1.6f,
				0, 1, 0, 0, 0,
				0, 0, 1, 0, 0,
				0, 0, 0, 1, 0};
		genericFilterParams.vignetteEnabled = true;
		// At 0.65 this vignette starts well inside the 0.95 used by GrayscaleBlendFilter.
		genericFilterParams.vignetteRadius = 0.65f;
		// Transparent black at 0 fades to opaque black at 1. Each color pairs with the position at
		// the same index.
		genericFilterParams.vignetteColors = new int[]{0x00000000, 0xff000000};
		genericFilterParams.vignettePositions = new float[]{0f, 1f};
		
		CanvasTarget target = genericFilter.apply(context, sourceBitmap, GenericFilter.createParams(genericFilterParams));

		return target;
	}

}
