/*
 * Blurs an Android bitmap in place with a stack blur. A horizontal pass writes each channel into
 * its own buffer, and a vertical pass reads those buffers and writes the pixel array, which is
 * then copied back to the bitmap. Each pass slides a window of 2*radius+1 samples weighted as a
 * triangle (1..radius+1..1), updating running sums in constant time per pixel and repeating edge
 * pixels past the border. Alpha is taken from the original pixels.
 */
package app.imaging;

import android.graphics.Bitmap;

public class StackBlur {
	private int[] pixels;
	private Bitmap bitmap = null;
	private int width, height;
	private int[] redPass;
	private int[] greenPass;
	private int[] bluePass;
	private int[] divTable;
	private int[] edgeIndices;

	public StackBlur(Bitmap bitmap) {
		setBitmap(bitmap);
	}

	/**
	 * Buffers are reallocated only when there is no bitmap yet or its size differs.
	 */
	private void setBitmap(Bitmap bitmap) {
		boolean reallocate = (this.bitmap == null || this.width != bitmap
				.getWidth() || this.height != bitmap.getHeight());

		this.bitmap = bitmap;

		if (reallocate) {
			this.width = bitmap.getWidth();
			this.height = bitmap.getHeight();
			int sz = this.width * this.height;
			this.pixels = new int[sz];
			this.redPass = new int[sz];
			this.greenPass = new int[sz];
			this.bluePass = new int[sz];

			// edgeIndices serves both passes, so it is sized by the larger dimension.
			edgeIndices = new int[Math.max(this.width, this.height)];
		}

	}
	

	
	public void blur( int radius) {
		int w = this.width;
		int h = this.height;

		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		int wm = w - 1;
		int hm = h - 1;
		// divsum is the sum of the triangle weights, (radius+1) squared. For example, radius 2
		// gives div 5, weights 1,2,3,2,1 and a sum of 9.
		int div = radius + radius + 1;
		int divsum = (div + 1) >> 1;
		divsum *= divsum;

		if (divTable == null || divTable.length != 256 * divsum) {
			divTable = new int[256 * divsum];
		}

		// Maps a weighted sum to its average. The largest sum is 255*divsum, so a length of
		// 256*divsum covers every index. The table is refilled on every call, even when it is
		// reused.
		for (int i = 0, imax = 256 * divsum; i < imax; i++) {
			divTable[i] = i / divsum;
		}

		// A ring buffer holding the RGB of each sample in the current window.
		int[][] colorStack = new int[div][3];

		int stackPointer, stackStart, rbs;

		int r1 = radius + 1;
		int rsum, gsum, bsum;
		// outsum totals the window samples at or before the centre, which leave as the window
		// moves. insum totals the samples after the centre, which are still coming in.
		int routsum, goutsum, boutsum;
		int rinsum, ginsum, binsum;

		// horizontal pass: yw is the pixel being written, rowOffset the start of the current row
		int yw = 0;
		int rowOffset = 0;
		for (int y = 0; y < h; y++) {
			rinsum = ginsum = binsum = routsum = goutsum = boutsum = rsum = gsum = bsum = 0;
			for (int i = -radius; i <= radius; i++) {
				// A negative i clamps to the row's first pixel, which repeats the left edge. At
				// this point yw equals the start of the row.
				int rgb = pixels[yw
						+ Math.min(wm, Math.max(i, 0))];

				int[] curColor = colorStack[i + radius];
				curColor[0] = (rgb & 0xff0000) >> 16;
				curColor[1] = (rgb & 0x00ff00) >> 8;
				curColor[2] = (rgb & 0x0000ff);

				rbs = r1 - Math.abs(i);
				rgb = colorStack[i + radius][0];

				rsum += rgb * rbs;
				rgb = colorStack[i + radius][1];
				gsum += rgb * rbs;
				rgb = colorStack[i + radius][2];
				bsum += rgb * rbs;
				if (i > 0) {
					rinsum += curColor[0];
					ginsum += curColor[1];
					binsum += curColor[2];
				} else {
					routsum += curColor[0];
					goutsum += curColor[1];
					boutsum += curColor[2];
				}
			}

			stackPointer = radius;

			for (int x = 0; x < w; x++) {
				redPass[yw] = divTable[rsum];
				greenPass[yw] = divTable[gsum];
				bluePass[yw] = divTable[bsum];

				// To step right, each left-side sample loses one weight, the oldest slot is
				// refilled with the next incoming pixel, and then each right-side sample gains one
				// weight.
				rsum -= routsum;
				gsum -= goutsum;
				bsum -= boutsum;

				stackStart = (stackPointer - radius + div) % div;
				int[] curColor = colorStack[stackStart];

				routsum -= curColor[0];
				goutsum -= curColor[1];
				boutsum -= curColor[2];
				if (y == 0) {
					// The clamped incoming column depends only on x, so it is computed on the
					// first row and reused for every later row.
					edgeIndices[x] = Math.min(x + radius + 1, wm);
				}
				int rgb = pixels[rowOffset + edgeIndices[x]];
				curColor[0] = (rgb & 0xff0000) >> 16;
				curColor[1] = (rgb & 0x00ff00) >> 8;
				curColor[2] = (rgb & 0x0000ff);

				rinsum += curColor[0];
				ginsum += curColor[1];
				binsum += curColor[2];

				rsum += rinsum;
				gsum += ginsum;
				bsum += binsum;

				// The sample at the new centre moves from the incoming total to the outgoing
				// total.
				stackPointer = (stackPointer + 1) % div;
				curColor = colorStack[stackPointer % div];

				routsum += curColor[0];
				goutsum += curColor[1];
				boutsum += curColor[2];

				rinsum -= curColor[0];
				ginsum -= curColor[1];
				binsum -= curColor[2];

				yw++;
			}
			rowOffset += w;
		}
		for (int x = 0; x < w; x++) {
			rinsum = ginsum = binsum = routsum = goutsum = boutsum = rsum = gsum = bsum = 0;
			// yp starts radius rows above the column, and Math.max clamps it to the top row, which
			// repeats the top edge.
			int yp = -radius * w;
			for (int i = -radius; i <= radius; i++) {
				int yi = Math.max(0, yp) + x;

				int[] curColor = colorStack[i + radius];

				curColor[0] = redPass[yi];
				curColor[1] = greenPass[yi];
				curColor[2] = bluePass[yi];

				rbs = r1 - Math.abs(i);

				rsum += redPass[yi] * rbs;
				gsum += greenPass[yi] * rbs;
				bsum += bluePass[yi] * rbs;

				if (i > 0) {
					rinsum += curColor[0];
					ginsum += curColor[1];
					binsum += curColor[2];
				} else {
					routsum += curColor[0];
					goutsum += curColor[1];
					boutsum += curColor[2];
				}

				if (i < hm) {
					yp += w;
				}
			}
			int yi = x;
			stackPointer = radius;
			for (int y = 0; y < h; y++) {
				// The alpha byte is kept from the original pixel, and only RGB is replaced with
				// the averaged values.
				pixels[yi] = (0xff000000 & pixels[yi]) | (divTable[rsum] << 16) | (divTable[gsum] << 8)
						| divTable[bsum];

				rsum -= routsum;
				gsum -= goutsum;
				bsum -= boutsum;

				stackStart = (stackPointer - radius + div) % div;
				int[] curColor = colorStack[stackStart];

				routsum -= curColor[0];
				goutsum -= curColor[1];
				boutsum -= curColor[2];
				if (x == 0) {
					// Stores a row offset (row index times w) for the incoming sample, clamped to
					// the last row, and reuses it for every later column.
					edgeIndices[y] = Math.min(y + r1, hm) * w;
				}
				int p = x + edgeIndices[y];

				curColor[0] = redPass[p];
				curColor[1] = greenPass[p];
				curColor[2] = bluePass[p];

				rinsum += curColor[0];
				ginsum += curColor[1];
				binsum += curColor[2];

				rsum += rinsum;
				gsum += ginsum;
				bsum += binsum;

				stackPointer = (stackPointer + 1) % div;
				curColor = colorStack[stackPointer];

				routsum += curColor[0];
				goutsum += curColor[1];
				boutsum += curColor[2];

				rinsum -= curColor[0];
				ginsum -= curColor[1];
				binsum -= curColor[2];

				yi += w;
			}
		}

		// Writes the blurred pixels back into the same bitmap.
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
	}



}
