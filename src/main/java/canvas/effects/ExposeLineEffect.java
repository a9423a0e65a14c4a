/*
 * Draws a white vertical band with soft edges that travels across the canvas from one side to the
 * other, as an overlay. init sets the band width from the frame size and must run before draw.
 * draw rebuilds the gradient each frame so it follows the band.
 */
package canvas.effects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Shader;

import geometry.FloatMath;

/**
 * An effect that draws a vertical line moving across the canvas
 */
public class ExposeLineEffect extends OverlayEffect {
    
	private Paint paint;
	private boolean fromLeft;
	private float lineWidth;

    public ExposeLineEffect(boolean fromLeft) {
		this.fromLeft = fromLeft;
	}


	@Override
	public void draw(Context context, Canvas canvas, int frame, int numFrames) {
		
		int canvasWidth = canvas.getWidth();
		int canvasHeight = canvas.getHeight();

        float t = frame / (float) (numFrames - 1);
		float lineX;
		if (fromLeft) {
			// At t = 0.25 on a 1080-wide canvas, the line sits at 270 from the left, or at 810
			// when coming from the right.
			lineX = canvasWidth * t;
		} else {
			lineX = canvasWidth * (1 - t);
		}

		// The gradient spans exactly the stroke width, transparent at both edges and white in the
		// middle, so the band fades out sideways. It is rebuilt each frame because its endpoints
		// depend on lineX; a width of 86.4 at 270 runs from 226.8 to 313.2.
		paint.setShader(new LinearGradient(lineX - lineWidth / 2f, 0, lineX + lineWidth / 2f, 0, new int[] {Color.TRANSPARENT, Color.WHITE, Color.TRANSPARENT}, null, Shader.TileMode.CLAMP));
        canvas.drawLine(lineX, 0, lineX, canvasHeight, paint);
	}
    
	public static final class ExposeLineFactory implements EffectFactory {
		private boolean fromLeft;
		public ExposeLineFactory(boolean fromLeft) {
			this.fromLeft = fromLeft;
		}
		
		@Override
		public Effect create() {
			return new ExposeLineEffect(fromLeft);
		}
	}

	@Override
	public void init(Context context, int numFrames, int width, int height) {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Style.STROKE);
		// 8% of the shorter side: 1080x1920 gives 86.4 px.
		lineWidth = FloatMath.max(1, Math.min(width, height) * 0.08f);
		paint.setStrokeWidth(lineWidth);
	}

	@Override
	public void release() {
		paint = null;
	}
	
	@Override
	public String getName() {
		return "exposeline:" + fromLeft;
	}
}
