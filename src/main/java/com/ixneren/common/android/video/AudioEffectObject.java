/*
 * Holds one sound effect placed on the timeline: a name, a file path and a volume, over the frames
 * from startFrame to startFrame plus duration. Equality and hash code use only the name, so two
 * effects with the same name but different files or ranges count as equal in hash-based
 * collections.
 */
package com.ixneren.common.android.video;

import android.content.Context;

public class AudioEffectObject extends TimelineLayer {
  private String name;
  private String filePath;
  private float volume;

  public AudioEffectObject(
      String name, int startFrame, int duration, String filePath, float volume) {
    super(startFrame, startFrame + duration);
    this.name = name;
    this.filePath = filePath;
    this.volume = volume;
  }

  public String getFilePath() {
    return filePath;
  }

  public int getNameHash() {
    return name.hashCode();
  }

  public String getName() {
    return name;
  }


  public float getVolume() {
    return volume;
  }

  /**
   * Audio has no visual size, so this always throws and layout code must not ask it for one.
   */
  @Override
  public float getPreferredSize(Context context) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    AudioEffectObject that = (AudioEffectObject) o;

    return name.equals(that.name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    return "GlScriptAudioEffectObject{"
        + "name="
        + name
        + ", filePath='"
        + filePath
        + '\''
        + ", volume="
        + volume
        + '}';
  }
}
