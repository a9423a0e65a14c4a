package com.ixneren.common.android;

import com.ixneren.slideshow.R;

/**
 * Layout of one app in the app chooser grid, as a thin view on R.
 */
public abstract class RateDialogResourceIds {
  public static final int appChooserItem = R.layout.common_app_chooser_item;
}
