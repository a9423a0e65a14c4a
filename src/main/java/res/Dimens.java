/*
 * Gives short field names to the text picker's style preview padding and size dimension ids.
 */
package res;

import com.ixneren.slideshow.R;

/**
 * Dimension ids read through res.Dimens.
 */
public abstract class Dimens {
  public static final int stylePreviewPadding = R.dimen.textpicker_style_preview_padding;
  public static final int stylePreviewSize = R.dimen.textpicker_style_preview_size;
}
