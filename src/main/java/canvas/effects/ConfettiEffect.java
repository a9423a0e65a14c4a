/*
 * Produces a mask of discs that appear at scattered points and grow until the last frame covers
 * the canvas. The constructor places the particles once, in coordinates relative to the canvas,
 * each with its own start delay. draw scales them to the current canvas size, and init must supply
 * the paint first.
 */
package canvas.effects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import geometry.Interpolation;

/**
 * An effect that draws circles growing at random places on the canvas
 */
public class ConfettiEffect extends Alpha8Effect {
    
	private List<ConfettiParticle> particles;
	private Paint paint;
	
	public ConfettiEffect() {
		this.particles = new ArrayList<ConfettiEffect.ConfettiParticle>();
		Random r = new Random();
		// Each cell of a 3x3 grid gets 3 particles at random spots inside it, and 5 more are
		// spread over the whole canvas, 32 in all, so the discs are spread across every region.
		int numParticlesCenter = 3;
		int numParticles = 3;
		// Float counters keep i/numParticles a fractional division; cell (1,2) spans x 1/3..2/3
		// and y 2/3..1.
		for (float i = 0; i < numParticles; i++) {
			for (float j = 0; j < numParticles; j++) {
				float x0 = i/numParticles;
				float y0 = j/numParticles;
				float x1 = (i+1)/numParticles;
				float y1 = (j+1)/numParticles;
				spawnParticles(r, numParticlesCenter, x0, x1 - x0, y0, y1 - y0);
			}
		}
		spawnParticles(r, numParticlesCenter + 2, 0, 1, 0, 1);
	}

	private void spawnParticles(Random r, int numParticlesCenter, float x0, float xRange,
			float y0, float yRange) {
		for (int i = 0; i < numParticlesCenter; i++) {
			ConfettiParticle cp = new ConfettiParticle();
			cp.x = (r.nextFloat() * xRange) + x0;
			cp.y = (r.nextFloat() * yRange) + y0;
			// Delays lie between 0 and 0.6 of the animation.
			cp.delay = Interpolation.remap(0, 1, r.nextFloat(), 0, 0.6f);
			particles.add(cp);
		}
	}
	

	@Override
	public void draw(Context context, Canvas canvas, int frame, int numFrames) {
		
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		float radiusInRange = Math.min(w,h) * 0.01f;
		float radiusOutRange = (float) Math.sqrt((w * w) + (h * h)) * 0.15f + 2;

		// The final frame fills the whole rectangle, because the discs need not have met
		// everywhere by then.
		if (frame == numFrames - 1) {
			canvas.drawRect(0, 0, w, h, paint);
		} else {
			for (ConfettiParticle p : particles) {
				float t = (float) frame / (numFrames - 1);
				if (t >= p.delay) {
					// Each disc grows over a window of 0.5 in t starting at its own delay, from 1%
					// of the shorter side to 15% of the diagonal plus 2 px. On 1080x1920 that is
					// 10.8 to about 332.4 px.
					float r = Interpolation.remap(p.delay, p.delay + 0.5f, t, radiusInRange, radiusOutRange);
					canvas.drawCircle(p.x * w, p.y * h, Math.round(r), paint);
				}
			}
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
	}
	
	/**
	 * Represents a particle of color
	 */
	static class ConfettiParticle {
		/**
		 * Fractions of the canvas width and height, in 0..1.
		 */
		float x, y;
		float delay;
	}
	
    public static final class ConfettiFactory implements EffectFactory {
        @Override
        public Effect create() {
            return new ConfettiEffect();
        }
    }
}
