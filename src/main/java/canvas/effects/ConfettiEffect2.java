/*
 * Spawns star-shaped particles at random positions and draws them growing from tiny to large over
 * the frames, then fills the last frame entirely. ColorFadeEffect also uses the static
 * spawnParticles and drawParticles helpers. Each instance owns its particle list and matrix. The
 * constructor fills the list, init creates the red paint, and draw renders one frame.
 */
package canvas.effects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.ixneren.common.android.PathData;

import geometry.Interpolation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ConfettiEffect2 extends Alpha8Effect {

  /**
   * A ten-vertex star outline spanning about -0.5 to 0.5 on each axis, so a scale factor is
   * roughly its size in pixels.
   */
  final static PathData particlePath = PathData.parse("M -.01 -.48 L .14 -.17 L .50 -.12 L .25 .12 L .31 .47 L .01 .30 L -.30 .47 L -.24 .14 L -.50 -.11 L -.16 -.16 Z");
  static class Particle {
    float x;
    float y; //0 is top, 1 is bottom
    float start; //0 is beginning, 1 is end
    float rotation;
  }
  
  private List particles = new ArrayList();
  private Paint paint;
  private Matrix matrix = new Matrix();
  
  @Override
  public void init(Context context, int width, int height, int frames) {
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(Color.RED);
    
  }


  private ConfettiEffect2() {
    Random r = new Random();
    // A 4x4 grid with 3 particles per cell, plus 5 anywhere, gives 53 particles, so every region
    // gets some; rotation 0 means none of them spin.
    for (float x = 0; x < 4; x++) {
      for (float y = 0; y < 4; y++) {
        spawnParticles(particles, r, 3, x/4, (x + 1)/4, y/4, (y + 1)/4, 0);
      }
    }
    spawnParticles(particles, r, 5, 0, 1, 0, 1, 0);
  }
  
  
  
  static void spawnParticles(List particles, Random r, int count, float minX, float maxX, float minY, float maxY, float rotation) {
    for (int i = 0 ; i < count ; i++) {
      Particle p = new Particle();
      p.x = (r.nextFloat() * (maxX - minX)) + minX;
      p.y = (r.nextFloat() * (maxY - minY)) + minY;
      // Start times fall within the first tenth of the animation, so every particle has appeared
      // by then.
      p.start = Interpolation.remap(0, 1, r.nextFloat(), 0, 0.1f);
      p.rotation = rotation;
      
      particles.add(p);
    }
  }
  
  

  static void drawParticles(Canvas canvas, int frameIndex, int frames, Paint paint, List particles, Matrix matrix, boolean colors, int[] colorPalette) {
    int w = canvas.getWidth();
    int h = canvas.getHeight();
    float minSize = Math.min(w, h) * 0.01f;
    float maxSize = Math.max(w, h) * 0.25f;
    
    // The last frame fills the whole canvas, so the sequence ends fully covered. This also handles
    // frames == 1, where frames - 1 below would be zero.
    if (frameIndex == frames - 1) {
      canvas.drawRect(0, 0, w, h, paint);
    } else {
      for (Iterator it = particles.iterator(); it.hasNext();) {
        Particle p = (Particle)it.next();
        float ratio = ((float)frameIndex / (frames - 1));
  
        if (ratio >= p.start) {
          // Size grows from minSize when ratio equals start to maxSize at start * 1.3 + 0.3; with
          // start 0.05 that end point is 0.365.
          float particleRatio = Interpolation.remap(p.start, p.start * 1.3f + 0.3f, ratio, minSize, maxSize);
          Path path = particlePath.createPath();
          
          // The order matters: the shape is scaled and spun around its own center, then moved to
          // its spot on the canvas. The spin reaches rotation * 6 degrees on the final frame.
          matrix.reset();
          matrix.postScale(particleRatio, particleRatio);
          matrix.postRotate(p.rotation * ratio * 6);
          matrix.postTranslate(p.x * w, p.y * h);
          path.transform(matrix);
          
          // Picks a palette index from position plus rotation, modulo 3. A negative sum gives a
          // negative remainder, which falls through to entry 2.
          int color = (int)((p.x * w + p.y * h + p.rotation) % 3f);
          if(colors){
            // setColor also replaces alpha, so the fade alpha is saved here and restored after the
            // color change.
            int alpha = paint.getAlpha();
            if(color == 0) 
              paint.setColor(colorPalette[0]);
            else if(color == 1) 
              paint.setColor(colorPalette[1]);
            else 
              paint.setColor(colorPalette[2]);
            paint.setAlpha(alpha);
          }
          canvas.drawPath(path, paint);
        }
      }
    }
  }
  
  
  @Override
  public void draw(Context context, Canvas canvas, int frameIndex, int frames) {
    // No palette is passed, so particles keep the red set by init.
    drawParticles(canvas, frameIndex, frames, paint, particles, matrix, false, null);
  }


  @Override
  public void release() {
  }
  
  public static final class ConfettiFactory implements EffectFactory {
    @Override
    public Effect create() {
      return new ConfettiEffect2();
    }
  }
}
