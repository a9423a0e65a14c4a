/*
 * Lists the bundled sound effects. Each one has a short code, a raw resource, a file name in
 * storage, a length in milliseconds and a volume, and every constant here uses volume 1.
 * copyAllToStorage copies each effect's raw resource to app storage under its file name, on a
 * background task. A failed copy is logged and reported, and the loop carries on with the next
 * effect, so one bad resource doesn't stop the rest.
 */
package com.ixneren.slideshow;

import android.content.Context;

import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.AppStoragePaths;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.ReporterHolder;

import resources.RawResources;

import java.io.IOException;

public enum SoundEffect {
  /**
   * The arguments are, in order: code, raw resource id, storage file name, duration in
   * milliseconds and volume.
   */
  BREAKING_GLASS("bgls", RawResources.sound_effect_breaking_glass, "sound_effect_breaking_glass.m4a", 1040, 1),
  FLAME_ARROW("flm", RawResources.sound_effect_flame_arrow, "sound_effect_flame_arrow.m4a", 860, 1),
  SUMO("sumo", RawResources.sound_effect_sumo, "sound_effect_sumo.m4a", 400, 1),
  RIPPLE("ripple", RawResources.sound_effect_ripple, "sound_effect_ripple.m4a", 750, 1),
  BUBBLES("bubbles", RawResources.sound_effect_bubbles, "sound_effect_bubbles.m4a", 1900, 1),
  SUNBEAM("snbm", RawResources.sound_effect_sunbeam, "sound_effect_sunbeam.m4a", 2000, 1);

  private static final String TAG = SoundEffect.class.getSimpleName();

  private final float volume;
  private String code;
  private final int durationMs;
  private int resId;
  private String fileName;

  SoundEffect(String code, int resId, String fileName, final int durationMs, final float volume) {
    this.code = code;
    this.fileName = fileName;
    this.resId = resId;
    this.durationMs = durationMs;
    this.volume = volume;
  }

  public static void copyAllToStorage(final Context context) {
    // The method returns right away; the copies run later, off the calling thread.
    AppInfo.runInBackground(new Runnable() {
      @Override
      public void run() {
        for (SoundEffect effect : SoundEffect.values()) {
          try {
            AppStoragePaths.copySoundFromResources(context,
                effect.getResId(),
                effect.getFileName(),
                "",
                false);
          } catch (IOException e) {
            Logger2.error(TAG, "failed copying sound_effect: " + effect.name(), e);
            ReporterHolder.getReporter().reportException(e);
          }
        }
      }
    });
  }

  /**
   * The length of the sound in milliseconds, as set in the constant's declaration.
   */
  public int getDurationMs() {
    return durationMs;
  }

  public String getCode() {
    return code;
  }

  public int getResId() {
    return resId;
  }

  public String getFileName() {
    return fileName;
  }

  public float getVolume() {
    return volume;
  }
}
