/*
 * Maps each preset colour name to its swatch drawable id, so callers pick a swatch by colour
 * without reaching into R.
 */
package res;

import com.ixneren.slideshow.R;

/**
 * Swatch drawables of the preset colours, read through res.ColorLabels.
 */
public abstract class ColorLabels {
  /**
   * Each field name is its drawable's name without the swatch_ prefix.
   */
  public static final int white = R.drawable.swatch_white;
  public static final int gray = R.drawable.swatch_gray;
  public static final int black = R.drawable.swatch_black;
  public static final int blue = R.drawable.swatch_blue;
  public static final int purple = R.drawable.swatch_purple;
  public static final int lime = R.drawable.swatch_lime;
  public static final int gold = R.drawable.swatch_gold;
  public static final int red = R.drawable.swatch_red;
}
