package ids;

import com.ixneren.slideshow.R;

/**
 * Colour ids read through ids.ColorIds.
 */
public abstract class ColorIds {
  public static final int preview_background = R.color.preview_background;
}
