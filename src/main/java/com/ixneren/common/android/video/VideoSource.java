/*
 * Describes one video input: path, aspect ratio, rotation, start offset in ms, optional crop,
 * speed factor and volume, all set at construction. One constructor takes the ratio and rotation
 * directly; the other reads them from VideoInfoCache. findSegment finds the video that covers a
 * time within a list of segments, each with a start, an end and a VideoBase. isAnimated returns
 * false.
 */
package com.ixneren.common.android.video;

import com.ixneren.common.android.media.model.Crop;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class VideoSource {
  private String path;
  private List segments;
  private float aspectRatio;
  private Crop crop;
  private boolean looping = false;
  private int rotation;
  private int startOffsetMs;
  private float speedFactor;
  private float volume;

  /**
   * The ratio and rotation come from the caller, so no cache lookup happens and nothing is thrown.
   */
  public VideoSource(String path, float aspectRatio,
      int rotation, int startOffsetMs, Crop crop, float speedFactor, float volume) {

    this.path = path;
    this.aspectRatio = aspectRatio;
    this.rotation = rotation;
    this.startOffsetMs = startOffsetMs;
    this.crop = crop;
    this.speedFactor = speedFactor;
    this.volume = volume;
  }

  /**
   * The aspect ratio and the rotation are read from VideoInfoCache by path, so building a source
   * can throw IOException.
   */
  public VideoSource(String path, int startOffsetMs, Crop crop,
      float speedFactor, float volume)
      throws IOException {

    this.path = path;
    this.startOffsetMs = startOffsetMs;
    this.crop = crop;
    this.speedFactor = speedFactor;
    this.volume = volume;
    this.aspectRatio = VideoInfoCache.getInstance().getAspectRatio(path);
    this.rotation = VideoInfoCache.getInstance().getRotation(path);
  }

  float getAspectRatio() {
    return aspectRatio;
  }

  /**
   * A linear scan that returns the first segment whose start is at or before the time and whose
   * end is after it. It returns null when the list is null or nothing matches. Example: with
   * [0,1000) and [1000,2000), time 1000 gives the second segment's video.
   */
  VideoBase findSegment(long time) {
    if (segments != null) {
      Iterator i = segments.iterator();
      while (i.hasNext()) {
        SegmentAccessors segment = (SegmentAccessors) i.next();
        if (
            (SegmentAccessors.getStart(segment) <= time) &&
            (SegmentAccessors.getEnd(segment) > time)) {

          return SegmentAccessors.getVideo(segment);
        }
      }
    }
    return null;
  }

  public Crop getCrop() {
    return crop;
  }

  public String getPath() {
    return path;
  }

  /**
   * Where playback starts in the file, in ms.
   */
  public int getStartOffsetMs() {
    return startOffsetMs;
  }

  /**
   * Rotation of the video in degrees, as VideoInfoCache reports it.
   */
  public int getRotation() {
    return rotation;
  }

  public float getSpeedFactor() {
    return speedFactor;
  }

  public float getVolume() {
    return volume;
  }

  boolean isAnimated() {
    return false;
  }

  public boolean isLooping() {
    return looping;
  }

  /**
   * One part of an animated source: the video shown from start (inclusive) to end (exclusive).
   */
  private abstract static class SegmentAccessors {
    private long start;
    private long end;
    private VideoBase video;

    /**
     * The accessors are static and take the segment as an argument; a null segment throws
     * NullPointerException.
     */
    static long getStart(SegmentAccessors segment) {
      return segment.start;
    }

    static long getEnd(SegmentAccessors segment) {
      return segment.end;
    }

    static VideoBase getVideo(SegmentAccessors segment) {
      return segment.video;
    }
  }
}
