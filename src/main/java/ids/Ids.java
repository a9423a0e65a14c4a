/*
 * Aliases five view ids from R under the same names, so each field holds the R.id value of that
 * name.
 */
package ids;

import com.ixneren.slideshow.R;

/**
 * View ids read through ids.Ids.
 */
public abstract class Ids {
  public static final int whatsNewTitle = R.id.whatsNewTitle;
  public static final int whatsNewContent = R.id.whatsNewContent;
  public static final int closeButton = R.id.closeButton;
  public static final int pulsingIcon = R.id.pulsingIcon;
  public static final int colorDot = R.id.colorDot;
}
