package appresources;

import com.ixneren.slideshow.R;

/**
 * Dimension ids read through appresources.DimenIds.
 */
public abstract class DimenIds {
  public static final int secondary_toolbar_height = R.dimen.editor_secondary_toolbar_height;
}
