/*
 * Draws a heart outline as an overlay through PathOverlayEffect, using HeartEffect's shape and the
 * same 0-to-2 scaling.
 */
package canvas.effects;

import android.graphics.Paint;

import geometry.FloatMath;

/**
 * An effect that draws a heart outline growing on the canvas
 */
public class HeartOverlayEffect extends PathOverlayEffect {
    
	private HeartOverlayEffect() {
		super(HeartEffect.HEART_SHAPE, 0, 2);
	}
    
	public static final class HeartOverlayFactory implements EffectFactory {
		@Override
		public Effect create() {
			return new HeartOverlayEffect();
		}
	}
	
	@Override
	public String getName() {
		return "heartoverlay";
	}

	@Override
	public Paint createPaint(int width, int height) {
		// PathOverlayEffect calls this once, on the first drawn frame. The stroke width is 2% of
		// the shorter side, e.g. 21.6 px on 1080x1920.
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xffffc0cb);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(FloatMath.max(1, Math.min(width, height) * 0.02f));
		return paint;
	}
}
