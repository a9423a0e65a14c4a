package appresources;

import com.ixneren.slideshow.R;

/**
 * Integer ids read through appresources.IntegerIds.
 */
public abstract class IntegerIds {
  public static final int indicator_alpha = R.integer.editor_indicator_alpha;
}
