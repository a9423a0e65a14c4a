/*
 * Fills a heart mask at the canvas centre, growing through PathShapeEffect from nothing to twice
 * the larger canvas dimension.
 */
package canvas.effects;

import com.ixneren.common.android.PathData;

/**
 * An effect that draws a heart growing on the canvas
 */
public class HeartEffect extends PathShapeEffect {
	/**
	 * Shared with HeartOverlayEffect, so both effects draw the same outline.
	 */
	public static final PathData HEART_SHAPE = PathData.parse("M 0 -.34" +
			"C.07 -.5 .5 -.5 .5 -.19" +
			"C.5 .06 0 .4 0 .46" +
			"C0 .4 -.5 .06 -.5 -.19" +
			"C-.5 -.5 -.07 -.5 0 -.34 Z");
    
	private HeartEffect() {
		super(HEART_SHAPE, 0, 2);
	}
    
	public static final class HeartFactory implements EffectFactory {
		@Override
		public Effect create() {
			return new HeartEffect();
		}
	}
	
	@Override
	public String getName() {
		return "heart";
	}
}
