/*
 * Draws a round progress ring. While indeterminate or at zero progress it spins a pre-rendered
 * gradient arc. Otherwise it shows a percentage label and an arc from the top that eases to each
 * new value over 120 ms, with a moving highlight near completion. Cancelling replaces these with a
 * shrinking circle and then a growing cross. onSizeChanged sets the centre, radii and text size
 * and drops the spinner bitmap for onDraw to rebuild, and every running animation keeps calling
 * invalidate until it ends.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import geometry.FloatMath;
import geometry.Interpolation;

/**
 * An animated round progress bar.
 */
public class RoundProgressBar extends ProgressBar{

	private Path arcPath = new Path();
	private RectF arcBounds = new RectF();
	private Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint crossPaint = null;
	private Bitmap spinnerBitmap;

	private int textColor = 0xFF808080;
	private int accentColor;
	private int pulseColor = 0x60FFFFFF;

	private String text = "";

	private float centerX;
	private float centerY;

	private float outerRadius;
	private float innerRadius;
	
	private float animationStartAngle = 0f;

	private float progressAngle = 0f;
	private boolean indeterminate = true;
	private long progressStartTime;
	private long progressEndTime;

	private Matrix spinnerMatrix = new Matrix();

	private boolean cancelled = false;
	private long cancelStartTime;

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		spinnerBitmap = null;
		
		initColors(context);
	}

	/**
	 * Renders the spinner for the current size and accent colour: a 60-degree ring segment
	 * starting at 240 degrees. It is shaded left to right from nearly transparent to the full
	 * accent colour, and the radii from onSizeChanged make the ring fit this square.
	 */
	private void buildSpinnerBitmap() {
		int size = Math.min(getWidth(), getHeight());
		
		spinnerBitmap = Bitmap.createBitmap(size, size, Config.ARGB_8888);
		Canvas canvas = new Canvas(spinnerBitmap);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		p.setColor(accentColor);
		
		p.setShader(new LinearGradient(0f, 0f, size, 0f, (accentColor & 0x00ffffff) | 0x10000000, accentColor, Shader.TileMode.CLAMP));
		float centerX = size * 0.5f;
		float centerY = size * 0.5f;
		
		drawArc(canvas, centerX, centerY, 240, 60, p);
	}

	/**
	 * Fills a ring segment: the outer arc runs forward, the inner arc runs back over the same
	 * sweep, and close joins them. endAngle is a sweep, not an end angle. A full 360 is clamped
	 * just below it because Path.arcTo treats the sweep mod 360 and would otherwise draw nothing.
	 */
	private void drawArc(Canvas canvas, float cx, float cy, float startAngle, float endAngle, Paint paint) {
		if (endAngle >= 360) {
			endAngle = 359.99f;
		}

		arcPath.reset();
		arcBounds.left = cx - outerRadius;
		arcBounds.right = cx + outerRadius;
		arcBounds.top = cy - outerRadius;
		arcBounds.bottom = cy + outerRadius;
		arcPath.arcTo(arcBounds, startAngle, endAngle);

		arcBounds.left = cx - innerRadius;
		arcBounds.right = cx + innerRadius;
		arcBounds.top = cy - innerRadius;
		arcBounds.bottom = cy + innerRadius;
		arcPath.arcTo(arcBounds, startAngle + endAngle, -endAngle);
		arcPath.close();
		
		canvas.drawPath(arcPath, paint);
	}

	private void initColors(Context context) {
		accentColor = ThemeUtils.getAccentColor(context);
		arcPaint.setStyle(Style.FILL);
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void showCancelled() {
		if (cancelled) {
			return;
		}

		cancelled = true;
		cancelStartTime = System.currentTimeMillis();

		if (crossPaint == null) {
			crossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			crossPaint.setColor(accentColor);
			crossPaint.setStyle(Style.STROKE);
			crossPaint.setStrokeWidth(outerRadius - innerRadius);
		}

		invalidate();
	}

	/**
	 * A new progress value leaves indeterminate mode and starts a 120 ms tween. The tween runs
	 * from the previously targeted angle to progress/max*360; for example, 25 of 100 gives 90
	 * degrees. A change to the text alone only redraws.
	 */
	public synchronized void updateProgress(int progress, String text) {
		if ((progress != getProgress()) || (!this.text.equals(text))) {
			if (progress != getProgress()) {
				super.setProgress(progress);
				this.indeterminate = false;
				
				this.animationStartAngle = progressAngle;
				progressStartTime = System.currentTimeMillis();
				progressEndTime = progressStartTime + 120;
				
				progressAngle = Interpolation.remap(0, getMax(), progress, 0, 360);
			}
			this.text = text;
			invalidate();
		}
	}

	/**
	 * Indicates whether this progress bar is in indeterminate mode.
	 * 
	 * @return true If the progress bar is in indeterminate mode
	 * 
	 * @see #setIndeterminate(boolean)
	 */
	@Override
	public synchronized boolean isIndeterminate() {
		// Returns the local flag, which updateProgress clears on the first progress change, rather
		// than the superclass's mode.
		return indeterminate;
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		if (getWidth() <= 0 || getHeight() <= 0) {
			return;
		}

		boolean animate = indeterminate;
		// Zero progress also shows the spinner instead of an empty arc.
		if (!animate && progressAngle == 0) {
			animate = true;
		}
		
		int duration;
		if (cancelled) {
			float xsize = 0.5f * innerRadius;
			if (cancelStartTime > 0) {
				duration = 350;
				int t = (int) (System.currentTimeMillis() - cancelStartTime);
				if (t >= duration) {
					cancelStartTime = 0;
				} else {
					// The animation lasts 350 ms. In the first half a translucent circle shrinks
					// from innerRadius to a tenth of it, with no cross drawn. In the second half
					// the cross grows from a tenth to full size; for example, at 262 ms p is about
					// 0.75 and the cross is at 0.55 of its final size.
					float p = Interpolation.remap(0, duration, t, 0, 1);
					if (p < 0.5f) {
						float radius = innerRadius*Interpolation.remap(0f, 0.5f, p, 1f, 0.1f);
						arcPaint.setColor(accentColor);
						arcPaint.setAlpha(80);
						canvas.drawCircle(centerX, centerY, radius, arcPaint);
						
						xsize = 0.f;
					} else {
						xsize = xsize*Interpolation.remap(0.5f, 1f, p, 0.1f, 1f);
					}
					
					invalidate();
				}
				
			}
			if (xsize > 0) {
				canvas.drawLine(centerX - xsize, centerY - xsize, centerX + xsize, centerY + xsize, crossPaint);
				canvas.drawLine(centerX + xsize, centerY - xsize, centerX - xsize, centerY + xsize, crossPaint);
			}
		} else {
			if (animate) {
				if (spinnerBitmap == null) {
					buildSpinnerBitmap();
				}
				
				
				duration = 750;
				// One turn every 750 ms, taken from the clock, so no per-frame state is stored.
				int t = (int)(System.currentTimeMillis() % duration);
				float angle = Interpolation.remap(0, duration, t, 0, 360);
				spinnerMatrix.reset();
				// Moves the bitmap centre to the origin, rotates it there, then moves it to the
				// view centre, so it spins in place.
				spinnerMatrix.postTranslate(-spinnerBitmap.getWidth()*0.5f, -spinnerBitmap.getHeight()*0.5f);
				spinnerMatrix.postRotate(angle);
				spinnerMatrix.postTranslate(getWidth()*0.5f, getHeight()*0.5f);
				canvas.drawBitmap(spinnerBitmap, spinnerMatrix, null);
				invalidate();
			} else {				
				textPaint.setColor(textColor);
				float textX = TextLayout.alignX(centerX, centerX, TextLayout.HorizontalAlign.CENTER, textPaint, text);
				float textY = TextLayout.alignY(centerY, centerY, TextLayout.VerticalAlign.CENTER, textPaint);
				
				canvas.drawText(text, textX, textY, textPaint);
				
				float progressDrawAngle = progressAngle;
				// A nonzero progressEndTime marks a running tween. Once the end time passes, the
				// target angle is drawn and the time is cleared.
				if (progressEndTime > 0) {
					long now = System.currentTimeMillis();
					if (now >= progressEndTime) {
						progressEndTime = 0;
					} else {
						int t = (int)(now - progressStartTime);
						progressDrawAngle = Interpolation.remap(0, 120, t, animationStartAngle, progressAngle);
					}
					invalidate();
				}
				
				duration = 1000;
				arcPaint.setColor(accentColor);
				arcPaint.setAlpha(40);
				// Draws a faint full track at alpha 40 under the progress arc. The progress arc
				// starts at 270 degrees, the top of the ring, because canvas angles run clockwise
				// from three o'clock.
				drawArc(canvas, centerX, centerY, 0, 360, arcPaint);
				
				arcPaint.setAlpha(255);
				drawArc(canvas, centerX, centerY, 270, progressDrawAngle, arcPaint);
				
				// From 300 degrees (about 83% of max), a 40-degree lighter segment circles the
				// ring once per second.
				if (progressAngle >= 300) {
					arcPaint.setColor(pulseColor);
					long time = System.currentTimeMillis() % duration;
					float pulseStart = Interpolation.remap(0, duration, time, 0, 360);
					float pulseSize = 40f;
					drawArc(canvas, centerX, centerY, pulseStart, pulseSize, arcPaint);

					invalidate();
				}
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		centerX = getWidth() * 0.5f;
		centerY = getHeight() * 0.5f;

		outerRadius = Math.min(getWidth(), getHeight()) * 0.5f;
		innerRadius = outerRadius * 0.85f;
		
		textPaint.setTextSize(FloatMath.smallerOf(innerRadius*0.6f, DensityUtils.dpToPx(getContext(), 14)));
		if (crossPaint != null) {
			// Cross strokes match the ring thickness, which is 15% of the outer radius.
			crossPaint.setStrokeWidth(outerRadius - innerRadius);
		}
		
		spinnerBitmap = null;
	}

	public void setAccentColor(int color) {
		accentColor = color;
		spinnerBitmap = null;
		invalidate();
	}

	public void setCancelled(boolean cancelled) {
		if (cancelled) {
			showCancelled();
		} else {
			this.cancelled = false;
			invalidate();
		}
	}

	@Override
	public synchronized void setIndeterminate(boolean indeterminate) {
		this.indeterminate = indeterminate;
		invalidate();
	}

	@Override
	public synchronized void setProgress(int progress) {
		if (progress == getProgress()) return;
		// Converts the value to a percentage label; for example, 50 of max 200 gives "25%". A
		// negative result leaves the label empty.
		int p = (int)Interpolation.remap(0f, getMax(), progress, 0f, 100f);
		String text = "";
		if (p >= 0) {
			text = p + "%";
		}
		updateProgress(progress, text);
	}

	public void setTextColor(int color) {
		textColor = color;
		invalidate();
	}



}
