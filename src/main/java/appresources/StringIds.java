/*
 * Binds the app's string resource ids to constants that other code reads instead of R.string.
 */
package appresources;

import com.ixneren.slideshow.R;

/**
 * String ids read through appresources.StringIds.
 */
public abstract class StringIds {
  public static final int brushSize = R.string.brush_size;
  public static final int opacity = R.string.opacity;
  public static final int error_generic2 = R.string.error_generic2;
}
