/*
 * Shared helpers for the filters. One darkens pixels outside a centered circle. Others draw a
 * bitmap or a drawable resource stretched to a given size at a given alpha. The last builds a
 * color matrix from saturation, contrast and brightness. drawResource, drawResourceWithAlpha and
 * drawNamedBitmap all end in drawScaledBitmap.
 */
package app.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.ixneren.common.android.BitmapUtils;

public abstract class EffectUtils {

	public static void applyVignette(Bitmap b, double radiusForFullShade) {
		int w = b.getWidth();
		int h = b.getHeight();
		int[] pixels = new int[w*h];
		b.getPixels(pixels, 0, w, 0, 0, w, h);
		
		// The radius comes from the width alone and uses integer arithmetic. For w=101 this gives
		// 50*95/100 = 47, and centerX on the next line truncates to 50.
		double radiusForNoShade = w/2*95/100;
		double centerX = w / 2;
		double centerY = h / 2;
		
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				double r = Math.sqrt(Math.pow(centerX - x, 2.0) + Math.pow(centerY - y, 2.0));
				// Pixels inside the unshaded circle keep their color and skip the channel work.
				if (r > radiusForNoShade) {
					int index = y*w + x;
					int color = pixels[index];
					int red = Color.red(color);
					int green = Color.green(color);
					int blue = Color.blue(color);
					// Each channel is scaled by the shade value. Example: with r1=475,
					// range=10 and r=480, the shade is 1-0.25=0.75.
					double shade = Math.max(0, falloff(radiusForNoShade, r, radiusForFullShade));
					
					red = Math.min(255, Math.max(0, (int) (red*shade)));
					green = Math.min(255, Math.max(0, (int) (green*shade)));
					blue = Math.min(255, Math.max(0, (int) (blue*shade)));
					pixels[index] = Color.rgb(red, green, blue);
				}
			}
		}
		
		b.setPixels(pixels, 0, w, 0, 0, w, h);		
	}

	/**
	 * Returns 1 at r = r1 and falls along a parabola to 0 at r = r1 + range. Past that the value
	 * is negative, and applyVignette clamps it to 0, so those pixels turn black.
	 */
	private static double falloff(double r1, double r, double range) {
		double base = 1 -  Math.pow((r - r1) / range, 2.0);
		
		return base;
	}
	
	
	public static void drawScaledBitmap(Canvas c, Context context, Bitmap overlayBitmap, int w, int h, float alpha) {
		Paint p = new Paint();
		// Maps the 0..1 alpha to 0..255 with truncation, so 0.19 gives 48 and 0.25 gives 63.
		p.setAlpha((int)(alpha * 255F));
		Matrix m = new Matrix();
		// Width and height scale separately, so the overlay fills exactly w by h even when its
		// aspect ratio differs.
		float sX = (float)w / (float)overlayBitmap.getWidth();
		float sY = (float)h / (float)overlayBitmap.getHeight();
		m.postScale(sX, sY);
		c.drawBitmap(overlayBitmap, m, p);
	}


	public static void drawNamedBitmap(Canvas c, Context context, String bitmapName, int w, int h, float alpha) {
		drawScaledBitmap(c, context, BitmapUtils.loadBitmap(bitmapName, 1, 3), w, h, alpha);
	}
	
	public static void drawResource(Canvas c, Context context, int resId, int w, int h) {
		drawResourceWithAlpha(c, context, resId, w, h, 1F);
	}
	
	public static void drawResourceWithAlpha(Canvas c, Context context, int resId, int w, int h, float alpha) {
		Bitmap overlayBitmap = BitmapFactory.decodeResource(context.getResources(), resId);	
		drawScaledBitmap(c, context, overlayBitmap, w, h, alpha);
	}
	
	public static float[] buildSaturationMatrix(float s, float contrast, float brightness) {

		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(s);

		float[] mat = cm.getArray();
		// A contrast of 0 gives c=1 and leaves the rows as they are. Brightness is a fraction of
		// 255 added to each color offset, so -0.2 subtracts 51.
		float c = contrast+1;
		float i = 255*brightness;
		
		// Only the three color rows are scaled and offset. The alpha row is copied as is, so
		// transparency is untouched.
		cm.set(new float[] { 
			      mat[0]*c, mat[1]*c, mat[2]*c, mat[3]*c, mat[4]*c+i,  // red
			      mat[5]*c, mat[6]*c, mat[7]*c, mat[8]*c, mat[9]*c+i,   // green
			      mat[10]*c, mat[11]*c, mat[12]*c, mat[13]*c, mat[14]*c+i,   // blue
			      mat[15], mat[16], mat[17], mat[18], mat[19],   // alpha
		      });
		
		
		return cm.getArray();
	}
}
