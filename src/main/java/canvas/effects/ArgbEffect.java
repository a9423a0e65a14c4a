/*
 * Fixes the bitmap config to ARGB_8888 so subclasses draw in full color.
 */
package canvas.effects;

import android.graphics.Bitmap;

public abstract class ArgbEffect extends Effect {
  
  @Override
  public Bitmap.Config getConfig(){
    return Bitmap.Config.ARGB_8888;
  }

}
