/*
 * Displays one bitmap scaled to fit inside the padding and centered on the view, animates between
 * bitmaps, and draws a rotating arc while no bitmap is set. setBitmapAnimated and
 * crossFadeToBitmap record Transition objects with start and end poses. onDraw discards finished
 * transitions, draws the outgoing bitmap beneath the current one, and keeps calling invalidate
 * while a transition or the spinner is active. setBitmap switches instantly and cancels
 * animations, and setBitmapLoadFailed paints a grey placeholder with failure text and shows it
 * through setBitmap. onMeasure sizes the view towards a 4:3 box of at most 800 by 600.
 */
package com.ixneren.photosuite.games.quiz;

import AppResources.Colors;
import AppResources.StringIds;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.core.content.ContextCompat;

import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.TextLayout;

import geometry.FloatMath;
import geometry.Interpolation;

public class QuizImageView extends View {
	/**
	 * Pose of one bitmap moving from start to end values over durationMillis, timed from when the
	 * object is built. Center values are fractions of the bitmap's size placed at the view center,
	 * so 0.5 centers it. Scale multiplies the fit-to-view scale, and rotation is in degrees as
	 * passed to Matrix.postRotate. The defaults describe the resting pose: centered, fitted,
	 * unrotated and opaque.
	 */
	private static class Transition {
		private int durationMillis;
		private long startTimeMillis = System.currentTimeMillis();
		private float startScale = 1;
		private float endScale = 1;
		private float startCenterX = 0.5f;
		private float endCenterX = 0.5f;
		private float startCenterY = 0.5f;
		private float endCenterY = 0.5f;
		private float startAlpha = 1;
		private float endAlpha = 1;
		private float startRotation = 0;
		private float endRotation = 0;

		private boolean isFinishedAt(long timeMillis) {
			return (timeMillis >= startTimeMillis + durationMillis);
		}

		/**
		 * True when alpha changes together with any of position, scale or rotation; a pure fade or
		 * a pure move runs in a single phase.
		 */
		private boolean isTwoPhase() {
			return startAlpha != endAlpha && (startScale != endScale
					|| startCenterX != endCenterX
					|| startCenterY != endCenterY
					|| startRotation != endRotation);
		}
	}

	private Matrix matrix = new Matrix();
	private Bitmap bitmap;
	private Bitmap previousBitmap;
	private Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Paint spinnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Transition currentTransition;
	private Transition previousTransition;
	private RectF spinnerBounds = new RectF();
	
	private static Interpolator interpolator = new DecelerateInterpolator();

	public QuizImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initPaints(context);
	}

	private void drawBitmapWithTransition(Canvas canvas, Bitmap b, Transition transition, long now) {
		if (b==null) {
			return;
		}
		
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		if (w==0 || h==0) {
			return;
		}

		// Fit scale uses the padded area. Example: a 400x300 area and an 800x400 bitmap give
		// min(0.5, 0.75) = 0.5.
		float fitScale = FloatMath.smallerOf((float)w/(float)b.getWidth(), (float)h/(float)b.getHeight());

		// default is a regular, static draw:
		float deltaT = 0.5f;
		float deltaS = 0.5f;
		float scale = 1.0f;
		float rotation = 0;
		float alpha = 1;

		if (transition!=null) {
			// onDraw drops finished transitions before drawing, so time here lies in [0,
			// durationMillis) and t lies in [0, 1).
			int time = (int)(now - transition.startTimeMillis);

			float t = Interpolation.remap(0, transition.durationMillis, time, 0, 1);

			// Example with 1000 ms: at 250 ms, t = 0.25 puts alpha halfway between start and end
			// while the pose stays at its start values. At 750 ms, t is remapped to 0.5 and the
			// move is at the eased midpoint of its run.
			if (transition.isTwoPhase()) {
				// first half fades in place, second half moves, scales and rotates
				if (t<0.5f) {
					alpha = Interpolation.remap(0, 0.5f, t, transition.startAlpha, transition.endAlpha);

					deltaT = transition.startCenterX;
					deltaS = transition.startCenterY;
					scale = transition.startScale;
					rotation = transition.startRotation;
				} else {
					t = Interpolation.remap(0.5f, 1, t, 0, 1);

					float easedT = interpolator.getInterpolation(t);

					deltaT = Interpolation.remap(0, 1, easedT, transition.startCenterX, transition.endCenterX);
					deltaS = Interpolation.remap(0, 1, easedT, transition.startCenterY, transition.endCenterY);
					scale = Interpolation.remap(0, 1, t, transition.startScale, transition.endScale);
					rotation = Interpolation.remap(0, 1, t, transition.startRotation, transition.endRotation);
				}
			} else {
				float easedT = interpolator.getInterpolation(t);
	
				// Position follows the decelerating curve, while scale, rotation and alpha follow
				// linear t.
				deltaT = Interpolation.remap(0, 1, easedT, transition.startCenterX, transition.endCenterX);
				deltaS = Interpolation.remap(0, 1, easedT, transition.startCenterY, transition.endCenterY);
				scale = Interpolation.remap(0, 1, t, transition.startScale, transition.endScale);
				rotation = Interpolation.remap(0, 1, t, transition.startRotation, transition.endRotation);
				alpha = Interpolation.remap(0, 1, t, transition.startAlpha, transition.endAlpha);
			}
		}
		
		matrix.reset();

		// Moves the bitmap point (deltaT * width, deltaS * height) to the origin, scales, rotates
		// around that point, and then places it at the view center. Centering uses the full view
		// size, while fitScale uses the padded size.
		matrix.postTranslate(-b.getWidth() * deltaT, -b.getHeight() * deltaS);
		matrix.postScale(fitScale * scale, fitScale * scale);
		matrix.postRotate(rotation);
		matrix.postTranslate(getWidth()/2, getHeight()/2);

		// Maps alpha from 0..1 to Paint's 0..255.
		bitmapPaint.setAlpha((int)(alpha*255));
		
		canvas.drawBitmap(b, matrix, bitmapPaint);
	}

	private void initPaints(Context context) {
		spinnerPaint.setColor(Color.LTGRAY);

		spinnerPaint.setStyle(Paint.Style.STROKE);

		spinnerPaint.setStrokeWidth(DensityUtils.dpToPx(context, 4));
	}

	/**
	 * Only the start values are set, and the end values keep the Transition defaults, so the
	 * bitmap animates into the resting pose. previousTransition is left as it is; onDraw releases
	 * previousBitmap only when a previousTransition finishes, and setBitmap also clears it.
	 */
	public void setBitmapAnimated(Bitmap b, float startCenterX, float startCenterY, float startScale, float startRotation, float startAlpha, int durationMillis) {
		previousBitmap = this.bitmap;
		this.bitmap = b;

		currentTransition = new Transition();
		currentTransition.durationMillis = durationMillis;
		currentTransition.startCenterX = startCenterX;
		currentTransition.startCenterY = startCenterY;
		currentTransition.startScale = startScale;
		currentTransition.startAlpha = startAlpha;
		currentTransition.startRotation = startRotation;

		invalidate();
	}

	/**
	 * Both bitmaps slide together for 500 ms at full opacity. The old bitmap's anchor moves from
	 * 0.5 to 1.5, shifting it one fitted width to the left, and the new bitmap starts two fitted
	 * widths to the right and slides to center.
	 */
	public void crossFadeToBitmap(Bitmap bitmap) {
		previousBitmap = this.bitmap;
		previousTransition = new Transition();
		previousTransition.durationMillis = 500;
		previousTransition.endCenterX = 1.5f;
		
		this.bitmap = bitmap;
		currentTransition = new Transition();
		currentTransition.durationMillis = 500;
		currentTransition.startCenterX = -1.5f;
		
		invalidate();
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		long now = System.currentTimeMillis();

		// Removing finished transitions here is also what ends the invalidate loop below;
		// previousBitmap is dropped together with its transition.
		if (previousTransition!=null && previousTransition.isFinishedAt(now)) {
			previousTransition = null;
			previousBitmap = null;
		}

		if (currentTransition!=null && currentTransition.isFinishedAt(now)) {
			currentTransition = null;
		}

		// The previous bitmap is drawn first, so the incoming one appears on top.
		drawBitmapWithTransition(canvas, previousBitmap, previousTransition, now);
		drawBitmapWithTransition(canvas, bitmap, currentTransition, now);

		if (currentTransition!=null || previousTransition!=null) {
			invalidate();
		}

		// The spinner shows only when there is no bitmap at all. Each frame invalidates again, so
		// it keeps turning until a bitmap is set.
		if (previousBitmap==null && bitmap==null) {
			int animationDurationMillis = 1200;

			// draw spinner
			float t = (float)(now % animationDurationMillis) / animationDurationMillis; // from 0...1, repeating
			// The sweep ranges from 30 to 150 degrees, and the start angle turns once per cycle.
			// At t = 0.5 (600 ms into a cycle) the arc starts at 180 degrees and sweeps 150.
			float circleStart = 30 + (float)Math.sin(t * Math.PI) * 120;

			canvas.drawArc(spinnerBounds, 360 * t, circleStart, false, spinnerPaint);

			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The 800x600 caps bound unconstrained sizes and also set the 4:3 target ratio.
		int maxWidth = 800;
		int maxHeight = 600;

		int desiredW = maxWidth;
		int desiredH = maxHeight;

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);


		int w;
		int h;

		if (widthMode == MeasureSpec.EXACTLY) {
			w = widthSize;
		} else if (widthMode == MeasureSpec.AT_MOST) {
			w = Math.min(maxWidth, widthSize);
		} else {
			w = maxWidth;
		}

		if (heightMode == MeasureSpec.EXACTLY) {
			h = heightSize;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			h = Math.min(maxHeight, heightSize);
		} else {
			h = maxHeight;
		}

		int resultWidth = w;
		int resultHeight = h;

		// Example: an exact width of 400 with height AT_MOST 1000 gives w = 400 and h = 600. The
		// width matching that height would be 800 > 400, so the height shrinks to 300 and the view
		// measures 400x300. This step applies even to an EXACTLY dimension, and integer division
		// truncates.
		int desiredHeightInWidth = w * desiredH / desiredW;
		int desiredWidthInHeight = h * desiredW / desiredH;

		if (desiredWidthInHeight > w) {
			resultHeight = desiredHeightInWidth;
		} else if (desiredHeightInWidth > h) {
			resultWidth = desiredWidthInHeight;
		}

		setMeasuredDimension(resultWidth, resultHeight);
	}


	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// The radius is the smaller of 10% of the height and 28 dp, and the bounds are centered
		// using integer-halved sizes.
		float spinnerRadius = FloatMath.smallerOf(h*0.1f, DensityUtils.dpToPx(getContext(), 28f));
		spinnerBounds.left = w/2 - spinnerRadius;
		spinnerBounds.right = w/2 + spinnerRadius;
		spinnerBounds.top = h/2 - spinnerRadius;
		spinnerBounds.bottom = h/2 + spinnerRadius;
	}

	/**
	 * Clears both transitions and previousBitmap, so nothing animates. Passing null brings the
	 * spinner back.
	 */
	public void setBitmap(Bitmap bitmap) {
		previousBitmap = null;
		previousTransition = null;

		this.bitmap = bitmap;
		this.currentTransition = null;

		invalidate();
		
	}

	/**
	 * Falls back to 600x450 (4:3) before layout. RGB_565 has no alpha channel, so the placeholder
	 * is opaque.
	 */
	public void setBitmapLoadFailed(boolean showRetryButton) {
		int w = getWidth();
		int h = getHeight();
		if (w==0 || h==0) {
			w = 600;
			h = 450;
		}
		
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		Canvas c = new Canvas(b);
		b.eraseColor(0xffe0e0e0);
		
		Paint p = new Paint();
		p.setColor(0xff808080);
		p.setTextSize(DensityUtils.dpToPx(getContext(), 16));
		String failedText = getContext().getString(StringIds.loadFailed);
		
		// The text size is fitted so the failure message spans at most 90% of the width. The retry
		// label reuses this paint, so it gets the same size.
		TextLayout.fitTextSize(p, failedText, w * 0.9f);
		
		float linesGap = DensityUtils.dpToPx(getContext(), 4);
		// With a retry label, the failure line is bottom-aligned in the region ending 4 dp above
		// the middle, and the label is top-aligned starting 4 dp below it. Without one, the line
		// is centered across the full height.
		c.drawText(failedText, TextLayout.alignedX(0, w, TextLayout.HorizontalAlign.CENTER, p, failedText)
				, showRetryButton ? TextLayout.alignedBaseline(0, h/2 - linesGap, TextLayout.VerticalAlign.BOTTOM, p) :
					TextLayout.alignedBaseline(0, h, TextLayout.VerticalAlign.CENTER, p), p);
		
		if (showRetryButton) {
			String retryText = getContext().getString(StringIds.retry).toUpperCase();
			
			float retryTextX = TextLayout.alignedX(0, w, TextLayout.HorizontalAlign.CENTER, p, retryText);
			float retryTextY =TextLayout.alignedBaseline(h/2 + linesGap, h, TextLayout.VerticalAlign.TOP, p);
			
			p.setColor(ContextCompat.getColor(getContext(), Colors.highlight));
			p.setTypeface(Typeface.DEFAULT_BOLD);
			c.drawText(retryText, retryTextX, retryTextY, p);
		}

		// Shown through setBitmap, so it cancels any running animation and stops the spinner.
		setBitmap(b);
	}
}
