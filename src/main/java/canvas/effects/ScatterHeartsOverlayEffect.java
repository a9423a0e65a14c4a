/*
 * Draws the same kind of scattered, growing hearts as ScatterHeartsEffect, but as a coloured
 * overlay that fades as the frames advance, with some hearts tilted. It reuses
 * ScatterHeartsEffect's static spawnParticles and drawParticles. init must create the paint before
 * draw sets its alpha.
 */
package canvas.effects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An effect that draws a bunch of rotated hearts growing and fading on the canvas.
 */
public class ScatterHeartsOverlayEffect extends OverlayEffect {

    private List<ScatterHeartsEffect.HeartParticle> particles;
    private Paint paint;
    private Matrix matrix = new Matrix();

    private ScatterHeartsOverlayEffect() {
        this.particles = new ArrayList<ScatterHeartsEffect.HeartParticle>();
        Random r = new Random();
        int numParticlesCenter = 3;
        // A 3x3 grid with 3 hearts each, plus 5 placed anywhere, gives 32 hearts.
        int numParticles = 3;
        for (float i = 0; i < numParticles; i++) {
            for (float j = 0; j < numParticles; j++) {
                float x0 = i / numParticles;
                float y0 = j / numParticles;
                float x1 = (i + 1) / numParticles;
                float y1 = (j + 1) / numParticles;
                // The rotation is drawn once per cell, in [-40, 40) degrees, so the 3 hearts of a
                // cell share the same tilt; the 5 extra hearts stay upright.
                ScatterHeartsEffect.spawnParticles(
                        particles, r, numParticlesCenter, x0, x1 - x0, y0, y1 - y0, r.nextFloat() * 80 - 40);
            }
        }
        ScatterHeartsEffect.spawnParticles(
                particles, r, numParticlesCenter + 2, 0, 1, 0, 1, 0);
    }

    @Override
    public void draw(Context context, Canvas canvas, int frame, int numFrames) {
        // This divides by numFrames, not numFrames - 1. With 30 frames, frame 0 gives alpha 255
        // and frame 29 gives 255/30 = 8.5, truncated to 8, not 0.
        float alpha = 1f - frame / (float) numFrames;
        paint.setAlpha((int) (255 * alpha));
        // setAlpha keeps the colour set in init and replaces only its alpha. On the last frame,
        // drawParticles fills the whole canvas with this faint paint.
        ScatterHeartsEffect.drawParticles(canvas, frame, numFrames, paint, particles, matrix);
    }

    @Override
    public void init(Context context, int numFrames, int width, int height) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Style.FILL);
        paint.setColor(0xfffb6868);
    }

    public static final class ScatterHeartsOverlayFactory implements EffectFactory {
        @Override
        public Effect create() {
            return new ScatterHeartsOverlayEffect();
        }
    }
}
