/*
 * A timeline layer for a video source in which frame ranges can be excluded. Ranges are kept as
 * start and duration pairs in the order they were added. isExcluded tests one frame against them,
 * and getEffectiveLength subtracts their overlap with a span. The preferred size is the source
 * aspect ratio, or the crop bounds' width over height when a crop is set.
 */
package com.ixneren.common.android.video;

import android.content.Context;
import android.graphics.RectF;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TrimmedClip extends TimelineLayer {
  private VideoSource source;

  /**
   * Created on the first addExcludedRange; null means no frame is excluded.
   */
  private List excludedRanges;

  public TrimmedClip(VideoSource source, int startTime, int endTime) {
    super(startTime, endTime);

    this.source = source;
    setScaleX(1);
  }

  public static TrimmedClip create(VideoSource source,
      int startTime, int widthInSeconds) {

    return new TrimmedClip(source, startTime, startTime + widthInSeconds);
  }

  /**
   * No checks are made: zero or negative durations and duplicate ranges are stored as given.
   */
  public void addExcludedRange(int start, int duration) {
    if (excludedRanges == null) {
      excludedRanges = new ArrayList();
    }
    excludedRanges.add(new Pair(start, duration));
  }

  /**
   * Each range's overlap with the half-open span is subtracted on its own. Example: span 0..100
   * with range (20, 30) leaves 70, and a further range (90, 50) is clipped at 100 and removes 10
   * more, giving 60.
   */
  public int getEffectiveLength(int startFrameIncluded, int endFrameExcluded) {
    if (excludedRanges == null) {
      return endFrameExcluded - startFrameIncluded;
    }
    int length = endFrameExcluded - startFrameIncluded;
    Iterator i = excludedRanges.iterator();
    while (i.hasNext()) {
      Pair range = (Pair) i.next();
      int r1 = Math.max(startFrameIncluded, (int) range.first);
      int r2 = Math.min(
        endFrameExcluded, (int) range.first + (int) range.second);
      if (r1 < r2) {
        length -= r2 - r1;
      }
    }
    return length;
  }

  public VideoSource getSource() {
    return source;
  }

  @Override
  public float getPreferredSize(Context context) {
    if (getSource().getCrop() == null) {
      return getSource().getAspectRatio();
    }
    RectF sourceSize = getSource().getCrop().getGeneralPath().getBounds();
    return sourceSize.width()/sourceSize.height();
  }

  public boolean hasExcludedRanges() {
    return ((excludedRanges != null) && (!excludedRanges.isEmpty()));
  }

  /**
   * Ranges are half-open: a range (10, 5) excludes frames 10 through 14.
   */
  public boolean isExcluded(int frame) {
    if (excludedRanges == null) {
      return false;
    }
    Iterator i = excludedRanges.iterator();
    while (i.hasNext()) {
      Pair range = (Pair) i.next();
      if (
        ((int) range.first <= frame) &&
        ((int) range.first + (int) range.second > frame)) {

        return true;
      }
    }
    return false;
  }
}
