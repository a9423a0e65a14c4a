/*
 * Describes one audio track on the timeline: its source file, volume, track type and the point in
 * the file where playback begins. The layer spans startFrame to startFrame plus duration, and
 * toFileTime maps a timeline frame back into the file using the stored start offset. Equality and
 * hash code use only the id, so tracks with equal ids compare equal whatever their other fields
 * hold.
 */
package com.ixneren.common.android.video;

import android.content.Context;

public class AudioTrackObject extends TimelineLayer {
  public enum TrackType {
    FOREGROUND_MUSIC,
    BACKGROUND_MUSIC,
    VOICE_OVER,
  }

  private int id;
  private String filePath;
  private float volume;
  private int startOffset;
  private boolean trimmed;
  private TrackType trackType;

  public AudioTrackObject(
      int id,
      String filePath,
      boolean trimmed,
      int startFrame,
      int startOffsetWithinFile,
      int duration,
      float volume,
      TrackType trackType) {
    super(startFrame, startFrame + duration);
    this.id = id;
    this.filePath = filePath;
    this.trimmed = trimmed;
    this.startOffset = startOffsetWithinFile;
    this.volume = volume;
    this.trackType = trackType;
  }

  public String getFilePath() {
    return filePath;
  }

  public int getId() {
    return id;
  }

  /**
   * Moves a frame from timeline time into file time: with startFrame 100 and offset 30, frame 110
   * maps to 40. Frames before startFrame give values below the offset.
   */
  public int toFileTime(int frame) {
    return frame - getStartFrame() + startOffset;
  }

  public int getStartOffset() {
    return startOffset;
  }

  @Override
  public float getPreferredSize(Context context) {
    throw new UnsupportedOperationException();
  }

  public TrackType getTrackType() {
    return trackType;
  }

  public float getVolume() {
    return volume;
  }

  public boolean isTrimmed() {
    return trimmed;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    AudioTrackObject that = (AudioTrackObject) o;

    return id == that.id;
  }

  @Override
  public int hashCode() {
    return id;
  }

  @Override
  public String toString() {
    return "GlScriptAudioTrackObject{"
        + "id="
        + id
        + ", filePath='"
        + filePath
        + '\''
        + ", volume="
        + volume
        + ", startOffsetWithinFile="
        + startOffset
        + ", isTrimmed="
        + trimmed
        + ", trackType="
        + trackType.name()
        + '}';
  }
}
