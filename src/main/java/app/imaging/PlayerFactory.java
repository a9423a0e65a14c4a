/*
 * Holds one static PlayerProvider. getPlayer delegates to whichever provider setFactory installed
 * last, so setFactory must run before any getPlayer call.
 */
package app.imaging;

import android.content.Context;

public abstract class PlayerFactory {
  private static PlayerProvider factory;
  
  public static AudioPlayer getPlayer(Context context) {
    return factory.createPlayer(context);
  }
  
  public static void setFactory(PlayerProvider f) {
    factory = f;
  }
  
  public interface PlayerProvider {
    public AudioPlayer createPlayer(Context context);
  }
}
