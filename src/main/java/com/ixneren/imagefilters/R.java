package com.ixneren.imagefilters;

/**
 * Layout ids that the filter screens read as R (through ResourceIds).
 */
public abstract class R {
  public abstract static class layout {
    public static final int toolbar = com.ixneren.slideshow.R.layout.filter_image_activity;
    public static final int filter_video_layout = com.ixneren.slideshow.R.layout.filter_video_layout;
  }
}
