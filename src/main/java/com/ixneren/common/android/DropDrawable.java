/*
 * Draws a drop shape filled with a chosen color, with a pale highlight and an outline whose color
 * depends on how light the fill is. Two static unit-sized paths are scaled and centred into
 * per-instance paths whenever the bounds change. draw then paints the fill, the highlight and the
 * outline in that order with one shared Paint.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class DropDrawable extends Drawable {
	private Context context;
	private float strokeWidth;

	public DropDrawable(Context context) {
		this.context = context;
		strokeWidth = DensityUtils.dpToPx(context, 1.5f);
	}
	
	private int alpha = 255;
	private int color = 0xff888888;
	private int strokeColor = 0xffffffff;

	private Path fillPath = new Path();
	private Path highlightPath = new Path();

	public void setColor(int color) {
		this.color = color;
		// The average of the three channels decides the outline color. Above 224 it is dark grey,
		// so a very light fill stays visible; otherwise it is white. White averages 255 and gets a
		// dark outline, while 0xffc0c0c0 averages 192 and gets a white one.
		strokeColor = ((Color.red(color) + Color.green(color) + Color.blue(color)) / 3) > 224
		? 0xff333333
		: 0xffffffff;
		invalidateSelf();
	}

	@Override
	public void draw (final Canvas canvas) {

		// The Paint is shared by all three passes, so each pass sets again every property it
		// relies on.
		paint.setStrokeWidth(0f);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(this.color);
		paint.setAlpha(alpha);
		canvas.drawPath(fillPath, paint);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xc0e0e0e0);
		canvas.drawPath(highlightPath, paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		paint.setColor(strokeColor);
		paint.setAlpha(alpha);
		canvas.drawPath(fillPath, paint);
	}

	@Override
	public int getIntrinsicHeight() {
		return (int) DensityUtils.dpToPx(context, 48);
	}

	@Override
	public int getIntrinsicWidth() {
		return (int) DensityUtils.dpToPx(context, 48);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {	}

	private static Path DROP_PATH = PathData.parse("M 0 -0.5 C 0 -0.5 0.333 -0.128 0.333 0.156 C 0.333 0.44 0.12 0.5 0 0.5 C -0.128 0.5 -0.333 0.46 -0.333 0.18 C -0.333 0 0 -0.5 0 -0.5 Z").toPath();
	private static Path HIGHLIGHT_PATH = PathData.parse("M -0.15 -0.1 C -0.15 -0.1 -0.18 0.05 -0.155 0.11 C -0.12 0.18 -0.054 0.22 -0.06 0.29 C -0.068 0.36 -0.12 0.36 -0.15 0.35 C -0.16 0.35 -0.22 0.33 -0.24 0.18 C -0.25 0 -0.15 -0.1 -0.15 -0.1 Z").toPath();

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);

		// The drop spans one unit from top to bottom, so it takes 60% of the shorter side. A 96 by
		// 96 pixel bound gives size 57.6, and the drop is then centred on the bounds.
		float size = Math.min(bounds.width(), bounds.height()) * 0.6f;

		Matrix matrix = this.matrix;
		matrix.reset();
		matrix.postScale(size, size);
		matrix.postTranslate(bounds.centerX(), bounds.centerY());

		// The static paths stay unchanged; transform writes into this instance's own paths.
		DROP_PATH.transform(matrix, fillPath);
		HIGHLIGHT_PATH.transform(matrix, highlightPath);
	}

	Matrix matrix = new Matrix();
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
}
