package AppResources;

import com.ixneren.slideshow.R;

/**
 * Integer ids read through AppResources.IntegerIds.
 */
public abstract class IntegerIds {
  public static final int baseAlpha = R.integer.editor_base_alpha;
}
