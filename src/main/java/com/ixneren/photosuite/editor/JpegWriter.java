/*
 * Writes a bitmap to the given path as a JPEG at full quality 100.
 */
package com.ixneren.photosuite.editor;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class JpegWriter {
	private static Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private static Rect srcRect = new Rect();
	private static Rect dstRect = new Rect();

	public static void saveJpeg(String imagePath, final Bitmap bitmap) throws IOException {

		OutputStream os = null;
		try {
			final int quality = 100;
			
			os = new FileOutputStream(imagePath);

			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
		}
		finally {
			// Closing in finally releases the file even if compress throws, and IOExceptions from
			// opening or closing reach the caller.
			if (os != null) {
				os.close();
			}
		}
	}

}
