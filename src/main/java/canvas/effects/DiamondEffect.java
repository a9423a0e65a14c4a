/*
 * Draws two families of crossing diagonal stripes whose width changes with the frame, giving a
 * diamond lattice mask. With fadeIn, red stripes widen from nothing to a full stripe width.
 * Otherwise the canvas starts red and stripes are cleared out of it, with a width that shrinks to
 * zero so the mask fills in. init must create the paint before draw.
 */
package canvas.effects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.util.ArrayList;
import java.util.List;

/**
 * An effect that draws diamonds that grow/shrink on the canvas
 */
public class DiamondEffect extends Alpha8Effect {

	private Paint paint;
	boolean fadeIn;
	/** Slope of the diamond edges */
	private float slope;
	private int stripeDivisor;

    /**
     * fadeIn uses narrower stripes (divisor 8 versus 3) and steeper edges (slope 2 versus 1).
     */
    private DiamondEffect(boolean fadeIn) {
        if (fadeIn) {
            this.fadeIn = true;
            this.stripeDivisor = 8;
            slope = 2f;
        } else {
            this.fadeIn = false;
            this.stripeDivisor = 3;
            slope = 1f;
        }
    }

	@Override
	public void draw(Context context, Canvas canvas, int frame, int numFrames) {

		// Fade-out starts from a full red mask each frame and erases stripes from it.
		if (!fadeIn) {
			canvas.drawColor(Color.RED);
		}
		
		int canvasWidth = canvas.getWidth();
		int canvasHeight = canvas.getHeight();
		float t = frame / (float) (numFrames - 1);
		float r = fadeIn ? t : 1f - t;
		
		// Integer division: min(1080, 1920) / 8 gives 135 px, and / 3 gives 360 px.
		float stripeWidth = Math.min(canvasWidth, canvasHeight) / stripeDivisor;
		paint.setStrokeWidth(stripeWidth * r);
		if (fadeIn) {
			paint.setColor(Color.RED);
		} else {
			paint.setColor(Color.TRANSPARENT);
			// CLEAR writes zero alpha wherever the stroke passes, whatever the paint colour.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		}

		// Start and end reach 1.5 times the longer side beyond the canvas, so the slanted lines,
		// which shift sideways by the height over the slope, still cross every corner.
		int startX = (int)(Math.max(canvasWidth, canvasHeight) * -1.5f);
		int endX = (int)(canvasWidth + Math.max(canvasWidth, canvasHeight) * 1.5f);

		int y0;
        // Lines run one stripe past the top and bottom, so the flat stroke ends stay outside the
        // canvas.
        y0 = (int) -stripeWidth;
        int y1 = (int) (canvasHeight + stripeWidth);

		List<Integer> points = new ArrayList<Integer>();
		// Each step adds two lines from the same top point, one leaning left and one leaning
		// right, each offset by (y1 - y0) / slope. On 1080x1920 with fadeIn that offset is 2190 /
		// 2 = 1095 px, over 51 steps and 102 lines.
		for (int x = startX; x < endX; x += stripeWidth) {
			points.add(x);
			points.add(y0);
			int xr = x - (int) ((y1 - y0) / slope);
			points.add(xr);
			points.add(y1);
			
			points.add(x);
			points.add(y0);
			xr = x + (int) ((y1 - y0) / slope);
			points.add(xr);
			points.add(y1);
		}
		// drawLines reads four floats per segment, in the order the list was built above.
		float[] pointsArray = new float[points.size()];
		for (int i = 0; i < points.size(); i++) {
			pointsArray[i] = points.get(i);
		}
		canvas.drawLines(pointsArray, paint);
	}
    
	public static final class DiamondFactory implements EffectFactory {
		private boolean fadeIn;
		public DiamondFactory(boolean fadeIn) {
			this.fadeIn = fadeIn;
		}
		@Override
		public Effect create() {
			return new DiamondEffect(fadeIn);
		}
	}

	@Override
	public void init(Context context, int numFrames, int width, int height) {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Style.STROKE);
	}

	@Override
	public void release() {
		paint = null;
	}
	
	@Override
	public String getName() {
		return "diamond:" + fadeIn;
	}
}
