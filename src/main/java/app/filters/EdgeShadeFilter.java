/*
 * Tints each color channel by the pixel's distance to a different corner of the image, divided by
 * the image width. The result is written back into the source bitmap, which is then wrapped and
 * returned.
 */
package app.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.ixneren.imagefilters.FilterException;
import com.ixneren.imagefilters.ImageFilter;
import com.ixneren.imagefilters.ImageFilter.CanvasTarget;

public class EdgeShadeFilter implements ImageFilter  {

	@Override
	public CanvasTarget apply(Context context, Bitmap sourceBitmap,
			Bundle giftParams) throws FilterException {
		int w = sourceBitmap.getWidth();
		int h = sourceBitmap.getHeight();
		int[] pixels = new int[w*h];
		sourceBitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				double r0 = Math.sqrt(Math.pow(x, 2.0) + Math.pow(y, 2.0));
				double r1 = Math.sqrt(Math.pow(x-w, 2.0) + Math.pow(y, 2.0));
				double r2 = Math.sqrt(Math.pow(x, 2.0) + Math.pow(y-h, 2.0));
				// Red grows with distance from the top-left corner, green from the top-right and
				// blue from the bottom-left. At (0,0) red becomes 0, while green keeps its value
				// because r1 equals w. Factors above 1 brighten the channel, so the clamp below
				// caps it at 255.
				double shade0 = r0/w;
				double shade1 = r1/w;
				double shade2 = r2/w;
				
				int index = y*w + x;
				int color = pixels[index];
				int red = Color.red(color);
				int green = Color.green(color);
				int blue = Color.blue(color);
					
				red = Math.min(255, Math.max(0, (int)((float)red * shade0)));
				green = Math.min(255, Math.max(0, (int)((float)green * shade1)));
				blue = Math.min(255, Math.max(0, (int)((float)blue * shade2)));
				// Color.rgb always produces an opaque color, so any alpha in the source pixel is
				// lost.
				pixels[index] = Color.rgb(red, green, blue);
			}
		}
		
		// Writing back with setPixels needs a mutable source bitmap.
		sourceBitmap.setPixels(pixels, 0, w, 0, 0, w, h);		
		return CanvasTarget.ofBitmap(sourceBitmap);
	}

}
