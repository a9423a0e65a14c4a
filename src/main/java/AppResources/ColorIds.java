/*
 * Editor colour ids for the line colour and the overlay background; they are ids to resolve, not
 * colour values.
 */
package AppResources;

import com.ixneren.slideshow.R;

/**
 * Colour ids read through AppResources.ColorIds.
 */
public abstract class ColorIds {
  public static final int lineColor = R.color.editor_line;
  public static final int overlay_background = R.color.editor_overlay_background;
}
