/*
 * Loads a fixed set of raw sounds into a SoundPool when constructed and plays one by its raw
 * resource id. A resource that was not loaded is skipped silently, and release frees the pool.
 */
package sound;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.SparseIntArray;

/**
 * Short game sounds: the raw resources are loaded into a SoundPool up front and played by
 * resource id.
 */
public class SoundEffects {
  private final SoundPool soundPool;
  private final SparseIntArray soundIds = new SparseIntArray();

  public SoundEffects(Context context, int[] rawResIds, int maxStreams) {
    soundPool = new SoundPool.Builder()
        .setMaxStreams(maxStreams)
        .setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build())
        .build();
    for (int resId : rawResIds) {
      soundIds.put(resId, soundPool.load(context, resId, 1));
    }
  }

  public void play(int rawResId) {
    // SparseIntArray.get returns 0 for a key that was never put, and the check below treats that
    // as not loaded.
    int soundId = soundIds.get(rawResId);
    if (soundId != 0) {
      // Plays at full volume on both channels, with priority 1, no loop (0) and normal rate (1f).
      soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
    }
  }

  public void release() {
    soundPool.release();
  }
}
