/*
 * Aliases four string resource ids from R for the GIF picker, each read as a constant.
 */
package ids;

import com.ixneren.slideshow.R;

/**
 * Strings of the GIF sticker picker.
 */
public abstract class GifPickerErrorIds {
  public static final int ERROR_COULD_NOT_LOAD_GIFS = R.string.gif_error_load;
  public static final int ERROR_STICKER_GENERATION_FAILED = R.string.gif_error_sticker;
  /**
   * The constant name differs from its resource, R.string.gif_trending.
   */
  public static final int ERROR_TRENDING = R.string.gif_trending;
  public static final int POWERED_BY_GIPHY = R.string.gif_powered_by;
}
