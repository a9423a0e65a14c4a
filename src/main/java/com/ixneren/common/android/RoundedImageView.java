package com.ixneren.common.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Draws the drawable as a round bitmap centred in the view. The drawable must be a BitmapDrawable.
 */
public class RoundedImageView extends ImageView {
	private Bitmap roundedBitmap;
	private Drawable roundedSource;

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		final int w = getWidth();
		final int h = getHeight();
		final Drawable current = getDrawable();
		if (current != roundedSource) {
			roundedBitmap = null;
			roundedSource = current;
		}
		// The rounded bitmap is built once per size and drawable, at width w. Until then, or when there is no
		// drawable, the normal ImageView drawing is used.
		if (w > 0 && h > 0 && roundedBitmap == null) {
			Drawable d = getDrawable();
			if (d != null) {
				roundedBitmap = BitmapUtils.roundBitmap(((BitmapDrawable)d).getBitmap(), w);
			}
		}
		if (roundedBitmap != null) {
			canvas.drawBitmap(roundedBitmap, (w - roundedBitmap.getWidth())/2, (h - roundedBitmap.getHeight()) / 2, null);
		} else {
			super.onDraw(canvas);
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Drops the cached bitmap so the next draw rebuilds it at the new width.
		roundedBitmap = null; 
		super.onSizeChanged(w, h, oldw, oldh);
	}

}
