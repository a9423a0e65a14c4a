package com.ixneren.common.android;

import com.ixneren.slideshow.R;

/**
 * View ids of the app chooser item and the onboarding overlay content, as a thin view on R.
 */
public abstract class ButtonResourceIds {
  public static final int icon = R.id.icon;
  public static final int label = R.id.label;
  public static final int dismissButton = R.id.dismissButton;
}
