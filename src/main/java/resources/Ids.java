/*
 * Gives field names to view ids for a credits web view, a dialog's negative and positive buttons
 * and its title, and a root view.
 */
package resources;

import com.ixneren.slideshow.R;

/**
 * View ids read through resources.Ids.
 */
public abstract class Ids {
  public static final int credits_web_view = R.id.credits_web_view;
  public static final int negativeButton = R.id.negativeButton;
  public static final int positiveButton = R.id.positiveButton;
  public static final int restrictionTitle = R.id.restrictionTitle;
  public static final int root = R.id.root;
}
