/*
 * Draws a white ring centred on the canvas, whose radius grows along a decelerating curve from 5%
 * of the shorter side to just past the corners. init must run before draw, since it builds the
 * stroke paint from the frame size; release drops that paint.
 */
package canvas.effects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import geometry.FloatMath;
import geometry.Interpolation;

/**
 * An effect that draws an outline circle growing on the canvas
 */
public class CircleOutlineEffect extends OverlayEffect {

	private Paint paint;
	private static Interpolator interpolator = new DecelerateInterpolator();

	@Override
	public void draw(Context context, Canvas canvas, int frame, int numFrames) {
		
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		float radiusInRange = Math.min(w,h) * 0.05f;
		// Half the diagonal plus 2 px, so the ring's centre line passes beyond the corners by the
		// last frame.
		float radiusOutRange = (float) Math.sqrt((w * w) + (h * h)) / 2f + 2;

		float t = frame / (float) (numFrames - 1);
		t = interpolator.getInterpolation(t);
		float r = Interpolation.remap(0, 1f, t, radiusInRange, radiusOutRange);
    	canvas.drawCircle(w / 2, h / 2, r, paint);
	}
    
	public static final class CircleOutlineFactory implements EffectFactory {
		@Override
		public Effect create() {
			return new CircleOutlineEffect();
		}
	}

	@Override
	public void init(Context context, int numFrames, int width, int height) {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setStyle(Style.STROKE);
		// Stroke width scales with the shorter side: 1080x1920 gives 16.2 px.
		paint.setStrokeWidth(FloatMath.max(1, Math.min(width, height) * 0.015f));
	}

	@Override
	public void release() {
		paint = null;
	}
	
	@Override
	public String getName() {
		return "circleout";
	}
}
