package com.ixneren.video.rendering;

/**
 * Resource ids that the video trim screen reads as R.
 */
public abstract class R {
  public abstract static class layout {
    public static final int vt_activity = com.ixneren.slideshow.R.layout.vt_activity;
  }

  public abstract static class id {
    public static final int kv_content = com.ixneren.slideshow.R.id.kv_content;
    public static final int kv_toolbar = com.ixneren.slideshow.R.id.kv_toolbar;
    public static final int kv_timeline_container = com.ixneren.slideshow.R.id.kv_timeline_container;
    public static final int kv_thumbnail_strip = com.ixneren.slideshow.R.id.kv_thumbnail_strip;
    public static final int kv_range = com.ixneren.slideshow.R.id.kv_range;
    public static final int kv_speed_container = com.ixneren.slideshow.R.id.kv_speed_container;
    public static final int xv_speed_seek_bar = com.ixneren.slideshow.R.id.xv_speed_seek_bar;
    public static final int kv_range_footer = com.ixneren.slideshow.R.id.kv_range_footer;
    public static final int kv_duration_text = com.ixneren.slideshow.R.id.kv_duration_text;
    public static final int kv_volume_seek_bar = com.ixneren.slideshow.R.id.kv_volume_seek_bar;
    public static final int kv_volume_icon = com.ixneren.slideshow.R.id.kv_volume_icon;
    public static final int kv_movie = com.ixneren.slideshow.R.id.kv_movie;
  }

  public abstract static class drawable {
    public static final int vt_timeline_handle = com.ixneren.slideshow.R.drawable.ic_done;
    public static final int vt_volume_0 = com.ixneren.slideshow.R.drawable.volume_off;
    public static final int vt_volume_1 = com.ixneren.slideshow.R.drawable.vt_volume_low;
    public static final int vt_volume_2 = com.ixneren.slideshow.R.drawable.volume_on;
  }

  public abstract static class string {
    public static final int vt_video_creation_failed = com.ixneren.slideshow.R.string.vt_video_creation_failed;
    public static final int vt_video_input_not_found = com.ixneren.slideshow.R.string.vt_video_input_not_found;
  }
}
