/*
 * Decodes the image at sourcePath, downsampled to roughly the view size, once the view has a
 * non-zero size, and draws it through a matrix that centers it, applies the EXIF rotation and
 * scales it to fill the view, at most 3x. On each successful load it also allocates an empty
 * ARGB_8888 bitmap of the same size for a filtered copy and notifies the listener, which fills
 * that copy. onDraw shows either bitmap through the same matrix, so switching with setShowFiltered
 * keeps them aligned. recycleBitmaps frees both, after which nothing is drawn.
 */
package com.ixneren.imagefilters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.ExifInterface;
import android.util.AttributeSet;
import android.view.View;

import com.ixneren.common.android.BitmapUtils;
import com.ixneren.common.android.Logger2;

import java.io.IOException;

/**
 * Shows a source bitmap loaded from a path, or a filtered copy of it when
 * showFiltered is true.
 */
public class FilterImageView extends View {
	private static final String TAG = "FilterImageView";

	private Paint paint;
	private Matrix transform = new Matrix();
	
	private String sourcePath;
	
	private Bitmap sourceBitmap;
	private Bitmap filteredBitmap;

	private OnBitmapsAllocatedListener bitmapsListener;
	private boolean showFiltered = false;

	public FilterImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	private void initPaint() {
		paint = new Paint();

		paint.setFilterBitmap(true);
	}

	private void loadBitmaps() {
		if (sourcePath==null) {
			return;
		}
		
		sourceBitmap = null;
		filteredBitmap = null;
		
		int width = getWidth();
		int height = getHeight();
		
		Point sizeInPixels = BitmapUtils.getImageSize(sourcePath);
		
		// sourcePixels is the image width and destinationPixels its height, each clamped to 1;
		// sampleSize is the larger of the rounded ratios to the view, at least 1, e.g. a 4000x3000
		// image in a 1080x1500 view gives 4 and 2, so 4.
		int sourcePixels = Math.max(1, sizeInPixels.x);
		int destinationPixels = Math.max(1, sizeInPixels.y);
		int overscale = 1;
		int sampleSize = Math.max(overscale, Math.max(Math.round(((float)sourcePixels)/width), Math.round(((float)destinationPixels)/height)));
		
		sourceBitmap = BitmapUtils.decodeSampledBitmap(sourcePath, sampleSize, 4);
		
		// Taking the larger of the two ratios makes the image cover the view, cropping the other
		// side; e.g. a 1000x750 decode in a 1080x1500 view gives max(1.08, 2.0) = 2.0.
		if (sourceBitmap!=null) {
		
			// limit the zoom factor to 3x
			float scale = Math.min(3f, Math.max(((float)width)/((float)sourceBitmap.getWidth()), 
					((float)(height))/((float)sourceBitmap.getHeight())));
	
			
			
			
			// center source - to rotate properly
			transform.reset();
			// Steps apply in order: move the image center to the origin, rotate about it, scale,
			// then move the origin to the view center, so the image center lands in the middle of
			// the view.
			transform.postTranslate(-(sourceBitmap.getWidth()/2),
					-(sourceBitmap.getHeight()/2));
	
			try {
				ExifInterface exif = new ExifInterface(sourcePath);
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);
				// Only the three pure rotations are handled; mirrored orientations and read
				// failures leave the image unrotated.
				switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						transform.postRotate(90);
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						transform.postRotate(180);
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						transform.postRotate(270);
						break;
				}
			} catch (IOException e) {
				Logger2.logWarning(TAG, "Could not get orientation information for: " + sourcePath);
			}
	
			transform.postScale(scale, scale);
			transform.postTranslate(width / 2, height / 2);

	
	
			// Same size as the decoded source, so the activity can copy the source onto it at the
			// origin and the shared matrix fits both.
			filteredBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			
			if (bitmapsListener!=null){
				// Called synchronously, after the matrix and both bitmaps are ready.
				bitmapsListener.onBitmapsAllocated();
			}
		}
	
		// Redraws even when decoding failed, in which case onDraw draws nothing.
		invalidate();
	}
	/**
	 * Nulling the fields after recycling makes onDraw skip drawing and the getters return null, so
	 * later filter attempts throw instead of drawing into a recycled bitmap.
	 */
	public void recycleBitmaps() {
		if (sourceBitmap!=null) {
			sourceBitmap.recycle();
			sourceBitmap = null;
		}

		if (filteredBitmap!=null) {
			filteredBitmap.recycle();
			filteredBitmap = null;
		}
	}
	
	Bitmap getFilteredBitmap() {
		return filteredBitmap;
	}
	
	Bitmap getSourceBitmap() {
		return sourceBitmap;
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Bitmap bitmap = sourceBitmap;
		if (showFiltered) {
			bitmap = filteredBitmap;
		}
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, transform, paint);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {
		super.onSizeChanged(w, h, oldWidth, oldHeight);

		// Every change to a positive size re-decodes for the new dimensions.
		if (w > 0 && h > 0 && sourcePath!=null) {
			loadBitmaps();
		}
	}
	
	public void setOnBitmapsAllocatedListener(OnBitmapsAllocatedListener listener){
		this.bitmapsListener = listener;
	}
	void setShowFiltered(boolean show) {
		showFiltered = show;
		
		invalidate();
	}
	
	public void setSourceBitmapPath(String path) {
		sourcePath = path;
		// Loads now only if the view is already laid out; otherwise onSizeChanged does it.
		if (getWidth() > 0 && getHeight() > 0) {
			loadBitmaps();
		}
	}

	interface OnBitmapsAllocatedListener{
		void onBitmapsAllocated();
	}
}
