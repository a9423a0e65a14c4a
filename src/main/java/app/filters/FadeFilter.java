/*
 * Gives a faded look in three layers on the CanvasTarget that wraps the source. First it redraws
 * the bitmap through a mostly desaturated matrix with small lifts per channel. Next it redraws the
 * bitmap 45 darker per channel. Last it blends overlayB on top at 19% opacity. Both redraws are
 * skipped when the target has no bitmap.
 */
package app.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;

import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.ImageFilter.CanvasTarget;
import com.ixneren.imagefilters.TitleRes;

public class FadeFilter implements ImageFilter {

	@Override
	public CanvasTarget apply(Context context, Bitmap sourceBitmap,
			Bundle params) throws FilterException {

		CanvasTarget result = CanvasTarget.ofBitmap(sourceBitmap);
		
		Bitmap outputBitmap = result.getBitmap();


		Canvas canvas = result.getCanvas();
		Matrix matrix = new Matrix();

		Paint paint = new Paint();
		ColorMatrix mat = new ColorMatrix();

		// Saturation 0.2 keeps a fifth of the color. The set call below keeps this matrix and adds
		// offsets of +15 red, +8 green and +10 blue at positions 4, 9 and 14. Because cR is 1,
		// nothing is scaled.
		mat.setSaturation(0.2f);
		float[] cm = mat.getArray();
		float cR = 1;
		float cG = 1;
		float cB = 1;

		mat.set(new float[] { 
				cm[0] * cR, cm[1] * cR, cm[2] * cR, cm[3] * cR,
				cm[4] * cR + 15, cm[5] * cR, cm[6] * cR, cm[7] * cR,
				cm[8] * cR, cm[9] * cR + 8, cm[10] * cR, cm[11] * cR,
				cm[12] * cR, cm[13] * cR, cm[14] * cR + 10, cm[15], cm[16],
				cm[17], cm[18], cm[19], });

		paint.setColorFilter(new ColorMatrixColorFilter(mat));

		if  (outputBitmap != null) {
			canvas.drawBitmap(outputBitmap, matrix, paint);
		}

		Paint paint2  = new Paint();

		ColorMatrix mat2 = new ColorMatrix();

		mat2.set(new float[] {
				1, 0, 0, 0, -45, 
				0, 1, 0, 0, -45, 
				0, 0, 1, 0, -45, 
				0, 0, 0, 1,  0 });
		
		paint2.setColorFilter(new ColorMatrixColorFilter(mat2));

		Matrix matrix2 = new Matrix();
		if  (outputBitmap != null) {
			canvas.drawBitmap(outputBitmap, matrix2, paint2);
	
		}
		
		EffectUtils.drawResourceWithAlpha(canvas, context, TitleRes.overlayB, sourceBitmap.getWidth(), sourceBitmap.getHeight(), 0.19f);

		return result;
	}

}
