package appresources;

import com.ixneren.slideshow.R;

/**
 * Value ids read through appresources.Values.
 */
public abstract class Values {
  public static final int toolbarHeightDim = R.dimen.editor_toolbar_height;
}
