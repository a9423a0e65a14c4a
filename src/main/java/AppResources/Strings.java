/*
 * String ids for the two notification channel names and for the rendering, ready and error
 * notification texts.
 */
package AppResources;

import com.ixneren.slideshow.R;

/**
 * String ids of the video rendering service's notifications, read through AppResources.Strings.
 */
public abstract class Strings {
  public static final int VIDEO_READY_CHANNEL_NAME = R.string.rendering_ready_channel;
  public static final int FOREGROUND_CHANNEL_NAME = R.string.rendering_foreground_channel;
  public static final int RENDERING_TITLE = R.string.rendering_title;
  public static final int RENDERING_TEXT = R.string.rendering_text;
  /**
   * VIDEO_READY_TITLE holds the rendering_ready_text string.
   */
  public static final int VIDEO_READY_TITLE = R.string.rendering_ready_text;
  public static final int RENDER_ERROR_TEXT = R.string.rendering_error_text;
}
