/*
 * Draws a centred row of page dots, each an outlined circle, with the active one filled. When the
 * active page changes, the fill grows or shrinks over 250 ms. setNumberOfPages resets every page
 * to inactive, and setActivePage moves the single active mark and stamps animation start times.
 * onDraw reads those times and keeps invalidating until each animation ends, while onSizeChanged
 * derives dot size, spacing and centre from the height and padding.
 */
package com.ixneren.common.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.View;

import geometry.Interpolation;

public class PageIndicator extends View {

	static class Page {
		boolean active;
		/**
		 * Epoch ms when the fill animation began; 0 means no animation is running.
		 */
		long animationStartTime;
	}

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Page[] pages = new Page[0];
	private int centerX;
	private int centerY;
	private int dotRadius;
	private int spacing;
	private float strokeWidth;
	private boolean showIfOnlyOnePage = true;

	private int activeColor = 0xFFFFFFFF;
	private int inactiveColor = 0xFFEEEEEE;

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDimensions(context);
	}

	private void initDimensions(Context context) {
		strokeWidth = DensityUtils.dpToPx(context, 1.5f);
	}

	public int getActivePage() {
		for (int i = 0; i < pages.length; i++) {
			if (pages[i].active) {
				return i;
			}
		}
		// Returns -1 when no page is active, which includes the case of having no pages.
		return -1;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (pages.length == 0) {
			return;
		}

		if (pages.length == 1 && !showIfOnlyOnePage) {
			return;
		}

		// Left edge of the first dot, half the row width left of centre. For example, 3 dots of
		// radius 10 with spacing 6 span 72 px, giving dot centres at centerX-26, centerX and
		// centerX+26.
		int x = centerX - (dotRadius * 2 * pages.length + spacing * (pages.length - 1)) / 2;
		int y = centerY;
		long time = System.currentTimeMillis();

		for (Page page : pages) {
			int cx = x + dotRadius;

			paint.setStyle(Style.STROKE);
			paint.setStrokeWidth(strokeWidth);
			paint.setColor(inactiveColor);
			canvas.drawCircle(cx, y, dotRadius, paint);

			float radius = (page.active ? dotRadius : 0);
			if (page.animationStartTime > 0) {
				int duration = 250;
				int t = (int) (time - page.animationStartTime);
				if (t >= duration) {
					// Clearing the time ends the animation, so this dot stops requesting redraws.
					page.animationStartTime = 0;
				} else {
					if (page.active) {
						radius = Interpolation.remap(0f, duration, t, 0, dotRadius);
					} else {
						radius = Interpolation.remap(0f, duration, t, dotRadius, 0);
					}
					
					invalidate();
				}
			}
			
			if (radius > 0) {
				paint.setStyle(Style.FILL);
				paint.setStrokeWidth(0f);
				paint.setColor(activeColor);
				canvas.drawCircle(cx, y, radius, paint);
			}
			

			x += dotRadius*2 + spacing;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		int left = getPaddingLeft();
		int top = getPaddingTop();
		int right = getPaddingRight();
		int bottom = getPaddingBottom();

		int activeSize = Math.max(6, h - top - bottom);
		// Leaves room for the stroke on both sides. For example, 20 px of content height with a 3
		// px stroke gives radius 7 and spacing 4.
		dotRadius = (int) (activeSize - strokeWidth*2) / 2;
		spacing = (int) (dotRadius * 0.6f);

		centerY = top + activeSize / 2;
		centerX = left + ((w - left - right) / 2);
	}

	public void setActivePage(int page) {
		// -1 clears the active page; any other out-of-range value is ignored.
		if (page < -1 || page >= pages.length) {
			return;
		}

		if (page >= 0 && pages[page].active) {
			return;
		}

		for (Page p : pages) {
			if (p.active) {
				p.active = false;
				p.animationStartTime = System.currentTimeMillis();
			}
		}

		if (page >= 0) {
			pages[page].active = true;
			pages[page].animationStartTime = System.currentTimeMillis();
		}

		invalidate();
	}

	public void setNumberOfPages(int count) {
		pages = new Page[count];
		for (int i = 0; i < count; i++) {
			pages[i] = new Page();
		}
		invalidate();
	}

	public void setShowIfOnlyOnePage(boolean showIfOnlyOnePage) {
		this.showIfOnlyOnePage = showIfOnlyOnePage;
		invalidate();
	}

}
