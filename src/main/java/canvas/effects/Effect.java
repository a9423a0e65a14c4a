/*
 * Sets the contract for a frame-by-frame animation: init prepares resources, draw renders frame
 * frameIndex of frames onto a canvas, and release frees them. Factories create fresh instances.
 */
package canvas.effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

public abstract class Effect {
  
  public String getName() {
    return Integer.toHexString(hashCode());
  }
  
  public void init(Context context, int numFrames, int width, int height) {}
  
  public abstract void draw(Context context, Canvas canvas, int frameIndex, int frames);
  
  public abstract Bitmap.Config getConfig();
  
  public void release() {}
  
  public interface EffectFactory {
    public Effect create();
  }
}
