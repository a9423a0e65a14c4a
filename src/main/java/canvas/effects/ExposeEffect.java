/*
 * Fills a rectangle that widens from one side edge over the full height, so the mask uncovers the
 * frame as a wipe. The factory fixes the side. init must create the paint that draw uses, and
 * release drops it.
 */
package canvas.effects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;

/**
 * An effect that partially exposes the bg
 */
public class ExposeEffect extends Alpha8Effect {
    
	private Paint paint;
	private boolean fromLeft;

    private ExposeEffect(boolean fromLeft) {
		this.fromLeft = fromLeft;
	}


	@Override
	public void draw(Context context, Canvas canvas, int frame, int numFrames) {
		
		int canvasWidth = canvas.getWidth();
		int canvasHeight = canvas.getHeight();

        float t = frame / (float) (numFrames - 1);
		// Linear in the frame: width 1080 at t = 0.5 gives 540 px, truncated toward zero.
		int wr = (int) (t * canvas.getWidth());

		RectF rectangle = new RectF();
		if (fromLeft) {
			rectangle.set(0, 0, wr, canvasHeight);
		} else {
			// From the right, the rectangle is anchored at the right edge, so 540 px becomes
			// 540..1080.
			rectangle.set(canvasWidth - wr, 0, canvasWidth, canvasHeight);
		}
        canvas.drawRect(rectangle, paint);
	}
    
	public static final class ExposeFactory implements EffectFactory {
		private boolean fromLeft;
		public ExposeFactory(boolean fromLeft) {
			this.fromLeft = fromLeft;
		}
		
		@Override
		public Effect create() {
			return new ExposeEffect(fromLeft);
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
		return "expose:" + fromLeft;
	}
}
