/*
 * Draws a multicolored star confetti burst that fades out over the animation, reusing
 * ConfettiEffect2's particle spawning and drawing helpers. The constructor seeds the particle list
 * once. init must run before draw because it creates the paint. draw lowers the paint alpha each
 * frame, then hands the particles and palette to ConfettiEffect2.drawParticles.
 */
package canvas.effects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ColorFadeEffect extends ArgbEffect {

  private Paint paint;
  private int[] colors;
  private List particles = new ArrayList();
  private Matrix matrix = new Matrix();
  
  @Override
  public void init(Context context, int width, int height, int frames) {
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStyle(Paint.Style.FILL);
  }


  private ColorFadeEffect(int[] colors) {
    this.colors = colors;
    Random r = new Random();
    // Seeds 3 particles in each cell of a 3x3 grid, each cell with its own rotation in [-36, 36),
    // then 5 more anywhere, for 32 particles.
    for (float x = 0; x < 3; x++) {
      for (float y = 0; y < 3; y++) {
        ConfettiEffect2.spawnParticles(particles, r, 3, x/3, (x + 1)/3, y/3, (y + 1)/3, r.nextFloat() * 72 - 36);
      }
    }
    ConfettiEffect2.spawnParticles(particles, r, 5, 0, 1, 0, 1, 0);
  }



  @Override
  public void draw(Context context, Canvas canvas, int frameIndex, int frames) {
    float ratio = (float)frameIndex / frames; // 0 <-> 1     0 = visible 1 = invisible
    // Alpha drops linearly with the frame: with frames = 10, frame 5 gives 127 and frame 9 still
    // gives 25.
    paint.setAlpha((int)((1f - ratio) * 255));
    ConfettiEffect2.drawParticles(canvas, frameIndex, frames, paint, particles, matrix, true, colors);
  }
  
  public static final class ColorFadeFactory implements EffectFactory {
    private int[]colors;
    public ColorFadeFactory(int[]col){
      colors = col;
    }
    
    @Override
    public Effect create() {
      return new ColorFadeEffect(colors);
    }
  }
}
