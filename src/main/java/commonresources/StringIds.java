package commonresources;

import com.ixneren.slideshow.R;

/**
 * String ids read through commonresources.StringIds.
 */
public abstract class StringIds {
  public static final int BILLING_ERROR_TITLE = R.string.billing_error_title;
}
