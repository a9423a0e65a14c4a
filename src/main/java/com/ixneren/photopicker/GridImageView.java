package com.ixneren.photopicker;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Thumbnail of a grid cell, drawn turned by the media's orientation (degrees, as MediaStore gives
 * it), so that sideways photos show upright.
 */
public class GridImageView extends ImageView {
	private int rotateAngle;

	public GridImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRotateAngle(int degrees) {
		if (rotateAngle != degrees) {
			rotateAngle = degrees;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (rotateAngle == 0) {
			super.onDraw(canvas);
			return;
		}
		// The cell is square and the image centre-cropped, so turning about the centre keeps it
		// filling the cell.
		canvas.save();
		canvas.rotate(rotateAngle, getWidth() / 2f, getHeight() / 2f);
		super.onDraw(canvas);
		canvas.restore();
	}
}
