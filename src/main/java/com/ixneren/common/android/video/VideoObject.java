/*
 * Pairs a media source with a frame range on the timeline and carries a ready flag that starts
 * false and only becomes true through markReady. create takes a duration and stores startFrame
 * plus duration as the end frame. The preferred size is the source's aspect ratio.
 */
package com.ixneren.common.android.video;

import android.content.Context;

/**
 * Binds a MediaSource to a timeline position.
 */
public class VideoObject extends TimelineLayer {
  private MediaSource source;

  private boolean ready = false;

  protected VideoObject(MediaSource mediaSource, int startFrame, int endFrame) {
    super(startFrame, endFrame);
    this.source = mediaSource;
  }

  public static VideoObject create(MediaSource mediaSource, int startFrame, int duration) {
    return new VideoObject(mediaSource, startFrame, duration + startFrame);
  }

  public MediaSource getSource() {
    return source;
  }

  public boolean isReady() {
    return ready;
  }

  public void markReady() {
    ready = true;
  }

  @Override
  public float getPreferredSize(Context context) {
    return getSource().getAspectRatio(context);
  }
}
