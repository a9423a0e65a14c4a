/*
 * Builds a pie-wedge mask that sweeps around the canvas centre while its radius grows, like a
 * clock hand uncovering the frame. The factory fixes the direction. init creates the fill paint
 * that draw needs, and release drops it.
 */
package canvas.effects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;

import geometry.Interpolation;

/**
 * An effect that does a pseudo-clock transition
 */
public class ClockEffect extends Alpha8Effect {
	
	private Paint paint;
	boolean clockwise;
	
	private ClockEffect(boolean clockwise) {
		this.clockwise = clockwise;
	}
	

	@Override
	public void draw(Context context, Canvas canvas, int frame, int numFrames) {
		
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		int x = w / 2;
		int y = h / 2;
		// The wedge starts at 10% of the shorter side and ends at half the diagonal plus 2 px, so
		// the full 360° pie of the last frame covers every corner.
		float radiusInRange = Math.min(w,h) * 0.1f;
		float radiusOutRange = (float) Math.sqrt((w * w) + (h * h)) / 2f + 2;

		// t is linear in the frame index here; unlike the circle effects, no interpolator is
		// applied.
		float t = frame / (float) (numFrames - 1);
		float angleInRange = 5;
		float angleOutRange = 360;
		// remap carries t from the 0..1 range to a 5..360 degree sweep, so the first frame already
		// draws a visible sliver.
		float angle = Interpolation.remap(0, 1f, t, angleInRange, angleOutRange);
		// Android sweeps positive angles clockwise, so negating the angle reverses the direction.
		// The start angle 0 lies along the positive x axis, to the right of the centre.
		if (!clockwise) {
			angle = -angle;
		}
		float r = Interpolation.remap(0, 1f, t, radiusInRange, radiusOutRange);
    	// useCenter true closes the arc through the centre, giving a filled wedge rather than a
    	// chord.
    	canvas.drawArc(new RectF(x -r, y - r, x + r, y + r), 0, angle, true, paint);
	}
    
	public static final class ClockFactory implements EffectFactory {
		private boolean clockwise;
		public ClockFactory(boolean clockwise) {
			this.clockwise = clockwise;
		}
		@Override
		public Effect create() {
			return new ClockEffect(clockwise);
		}
	}

	@Override
	public void init(Context context, int numFrames, int width, int height) {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Style.FILL);
		paint.setColor(Color.RED);
	}

	@Override
	public void release() {
		paint = null;
	}
	
	@Override
	public String getName() {
		return "clock:" + clockwise;
	}
}
