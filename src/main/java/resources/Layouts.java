/*
 * Names the credits activity layout and, as restrictionDialog2, the simple restriction dialog
 * layout.
 */
package resources;

import com.ixneren.slideshow.R;

/**
 * Layout ids read through resources.Layouts.
 */
public abstract class Layouts {
  public static final int activity_credits = R.layout.activity_credits;
  public static final int restrictionDialog2 = R.layout.restriction_dialog_simple;
}
