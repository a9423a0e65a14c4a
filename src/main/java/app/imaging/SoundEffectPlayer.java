/*
 * Plays short sound effects through one SoundPool. load registers each effect file once and
 * records its sample id under the effect's name hash, and play looks that id up and fires it at
 * half the given volume on each channel. After release, load and play do nothing.
 */
package app.imaging;

import android.media.AudioManager;
import android.media.SoundPool;

import app.util.Stopwatch;

import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.ReporterHolder;
import com.ixneren.common.android.video.AudioEffectObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SoundEffectPlayer {

  private Collection effects;

  private SoundPool soundPool;
  /**
   * Maps each effect's name hash to the sample id that SoundPool.load returned; only load fills
   * it.
   */
  private Map soundIds = new HashMap();

  private static final String TAG = SoundEffectPlayer.class.getSimpleName();

  private boolean loaded;

  SoundEffectPlayer(List effects, int numberOfConcurrentTracks) {
    this.effects = effects;

    // The first argument caps how many effects can sound at once; TimelinePlayer passes 1.
    soundPool = new SoundPool(numberOfConcurrentTracks, AudioManager.STREAM_MUSIC, 0);
  }

  public void release() {
    if (soundPool != null) {
      soundPool.release();
      soundPool = null;
    }
  }

  public void load() {
    if (loaded) {
      return;
    }

    if (soundPool == null) {
      Logger2.log(TAG, "null sound pool while trying to load");
      return;
    }

    if (effects.size() == 0) {
      return;
    }

    try {
      final Stopwatch sw = Stopwatch.start("loading effects");
      soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

        @Override
        public void onLoadComplete(SoundPool sp, int sampleId, int status) {
          // nothing to do once a sound is loaded
        }
      });

      // Each file is queued with priority 1, and its returned id is stored even before loading
      // completes.
      for (AudioEffectObject effect: (Collection<AudioEffectObject>) effects) {
        int soundId = soundPool.load(effect.getFilePath(), 1);
        soundIds.put(effect.getNameHash(), soundId);
      }
      sw.stop();
    } catch (Throwable e) {
      ReporterHolder.getReporter().logException(e);
      Logger2.logError(TAG, "error ", e);
    } finally {
      // Set even when loading threw, so a failed or partial load is not retried on a later call.
      loaded = true;
    }
  }

  public void play(int effectId, float volume) {
    if (soundPool == null) {
      return;
    }

    // The key is an event's track id, which must equal a name hash stored by load.
    Integer soundId = (Integer) soundIds.get(effectId);
    if (soundId == null) {
      ReporterHolder.getReporter().logMessage("soundEffect not found: " + effectId);
      return;
    }
    // Example: a volume of 0.8 plays at 0.4 on each channel.
    float stereoVolume = volume / 2.0f;

    float leftVolume = stereoVolume;
    float rightVolume = stereoVolume;
    int priority = 1;
    int noLoop = 0;
    float normalPlaybackRate = 1.0f;
    soundPool.play(soundId, leftVolume, rightVolume, priority, noLoop, normalPlaybackRate);
  }

}
