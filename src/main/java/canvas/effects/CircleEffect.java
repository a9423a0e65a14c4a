/*
 * Produces the mask for a circular reveal on an ALPHA_8 canvas: each frame fills either a centred
 * disc (INSIDE_GROWING_CIRCLE) or everything outside a centred circle (OUT_OF_SHRINKING_CIRCLE).
 * The factory fixes the mode. The constructor builds the paint and, for the outside mode, a
 * reusable path. draw derives the radius from the frame index through a decelerating curve.
 */
package canvas.effects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import geometry.Interpolation;

/**
 * An effect that draws a solid circle growing or shrinking on the canvas
 */
public class CircleEffect extends Alpha8Effect {

    public enum CircleMode {
        INSIDE_GROWING_CIRCLE, OUT_OF_SHRINKING_CIRCLE
    }

	private Paint paint;
	private CircleMode mode;
	private static Interpolator interpolator = new DecelerateInterpolator();
    private Path path;

    private CircleEffect(CircleMode mode) {
		this.mode = mode;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Style.FILL);
        paint.setColor(Color.RED);
        
        // Only the outside mode uses a path. With EVEN_ODD fill, the area inside both the canvas
        // rectangle and the circle counts as outside the shape, so only the region beyond the
        // circle is painted.
        if (mode == CircleMode.OUT_OF_SHRINKING_CIRCLE) {
            path = new Path();
            path.setFillType(Path.FillType.EVEN_ODD);
        }
	}
	

    @Override
	public void draw(Context context, Canvas canvas, int frame, int numFrames) {
		
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		// The inside mode starts from 5% of the shorter side, e.g. 54 px on 1080x1920. The outside
		// mode shrinks to radius 0, so its final frame covers the whole canvas.
		float radiusInRange = Math.min(w,h) * 0.05f;
        if (mode == CircleMode.OUT_OF_SHRINKING_CIRCLE) {
            radiusInRange = 0;
        }
		// Half the diagonal plus 2 px reaches past every corner: 1080x1920 gives about 1101.4 + 2
		// = 1103.4.
		float radiusOutRange = (float) Math.sqrt((w * w) + (h * h)) / 2f + 2;

		// Frame 0 gives t = 0 and frame numFrames - 1 gives t = 1. The decelerating curve then
		// makes the radius change fast early and slowly late, e.g. t = 0.5 becomes 0.75.
		float t = frame / (float) (numFrames - 1);
		t = interpolator.getInterpolation(t);
		if (mode == CircleMode.INSIDE_GROWING_CIRCLE) {
            float r = Interpolation.remap(0, 1f, t, radiusInRange, radiusOutRange);
            canvas.drawCircle(w / 2, h / 2, r, paint);
		} else {
            float r = Interpolation.remap(0, 1f, t, radiusOutRange, radiusInRange);
            path.reset();
            path.moveTo(0, 0);
            path.lineTo(w, 0);
            path.lineTo(w, h);
            path.lineTo(0, h);
            path.close();
            // At radius 0 no circle is added, so the last frame fills the whole rectangle.
            if (r > 0) {
                path.addCircle(w / 2, h / 2, r, Path.Direction.CW);
            }

            canvas.drawPath(path, paint);
		}
	}
    
	public static final class CircleEffectFactory implements EffectFactory {
		private CircleMode mode;
		public CircleEffectFactory(CircleMode mode) {
			this.mode = mode;
		}
		
		@Override
		public Effect create() {
			return new CircleEffect(mode);
		}
	}
	@Override
	public String getName() {
		return "circle:" + mode;
	}
}
