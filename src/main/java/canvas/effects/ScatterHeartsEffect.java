/*
 * Produces a mask of hearts scattered over the canvas, each starting to grow at its own moment,
 * ending in a fully covered frame. The constructor places the particles once in canvas-relative
 * coordinates. draw delegates to the static drawParticles, which ScatterHeartsOverlayEffect also
 * uses along with spawnParticles. init must supply the paint before draw.
 */
package canvas.effects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;

import com.ixneren.common.android.PathData;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import geometry.Interpolation;

/**
 * An effect that draws a bunch of hearts growing on the canvas.
 */
public class ScatterHeartsEffect extends Alpha8Effect {

	static final PathData HEART_SHAPE = PathData.parse("M 0 -.34" +
			"C.07 -.5 .5 -.5 .5 -.19" +
			"C.5 .06 0 .4 0 .46" +
			"C0 .4 -.5 .06 -.5 -.19" +
			"C-.5 -.5 -.07 -.5 0 -.34 Z");
    
	private List<HeartParticle> particles;
	private Paint paint;
	private Matrix matrix = new Matrix();
	
	private ScatterHeartsEffect() {
		this.particles = new ArrayList<HeartParticle>();
		Random r = new Random();
		int numParticlesCenter = 3;
		// A 4x4 grid with 3 hearts per cell, plus 5 placed anywhere, gives 53 hearts.
		int numParticles = 4;
		for (float i = 0; i < numParticles; i++) {
			for (float j = 0; j < numParticles; j++) {
				float x0 = i/numParticles;
				float y0 = j/numParticles;
				float x1 = (i+1)/numParticles;
				float y1 = (j+1)/numParticles;
				spawnParticles(particles, r, numParticlesCenter, x0, x1 - x0, y0, y1 - y0, 0);
			}
		}
		spawnParticles(particles, r, numParticlesCenter + 2, 0, 1, 0, 1, 0);
	}

	static void spawnParticles(List<HeartParticle> particles, Random r, int numParticlesCenter,
			float x0, float xRange, float y0, float yRange, float rotation) {
		for (int i = 0; i < numParticlesCenter; i++) {
			HeartParticle cp = new HeartParticle();
			cp.x = (r.nextFloat() * xRange) + x0;
			cp.y = (r.nextFloat() * yRange) + y0;
			// scale holds a value in 0..0.1 that drawParticles uses as the heart's start time, not
			// as its size.
			cp.scale = Interpolation.remap(0, 1, r.nextFloat(), 0, 0.1f);
			cp.rotation = rotation;
			particles.add(cp);
		}
	}

	static void drawParticles(Canvas canvas, int frame, int numFrames, Paint paint,
			List<HeartParticle> particles, Matrix matrix) {
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		// Heart sizes run from 1% of the shorter side to 25% of the longer one.
		float t0 = Math.min(w, h) * 0.01f;
		float t1 = Math.max(w, h) * 0.25f;

		// The last frame fills everything, so the mask is complete whatever the hearts covered.
		if (frame == numFrames - 1) {
			canvas.drawRect(0, 0, w, h, paint);
		} else {
			for (HeartParticle p : particles) {
				float t = (float) frame / (numFrames - 1);
				// each heart starts growing once the animation reaches its start value
				if (t >= p.scale) {
					// Later starters get a later end: scale 0.05 gives tEnd 0.365, and scale 0.1
					// gives 0.43.
					float tEnd = p.scale * 1.3f + 0.3f;

					float s = Interpolation.remap(p.scale, tEnd, t, t0, t1);
					// transform(matrix) below changes this path in place, so it is obtained anew
					// from HEART_SHAPE for each heart.
					Path path = HEART_SHAPE.toPath();

					// The shared matrix is reset for each heart. Scale and rotate come before
					// translate, so each heart turns about its own origin before moving to (x * w,
					// y * h).
					matrix.reset();
					matrix.postScale(s, s);
					matrix.postRotate(p.rotation);
					matrix.postTranslate(p.x * w, p.y * h);
					path.transform(matrix);
					canvas.drawPath(path, paint);
				}
			}
		}
	}

	@Override
	public void draw(Context context, Canvas canvas, int frame, int numFrames) {
		drawParticles(canvas, frame, numFrames, paint, particles, matrix);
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
	 * Represents a heart
	 */
	static class HeartParticle {
		float x, y;
		float scale;
		float rotation;
	}
	
	public static final class ScatterHeartsFactory implements EffectFactory {
		@Override
		public Effect create() {
			return new ScatterHeartsEffect();
		}
	}
}
