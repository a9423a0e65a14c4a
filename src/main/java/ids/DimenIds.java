/*
 * Aliases two dimension resource ids from R as constants.
 */
package ids;

import com.ixneren.slideshow.R;

/**
 * Dimension ids read through ids.DimenIds.
 */
public abstract class DimenIds {
  public static final int gallery_item_size = R.dimen.gallery_item_size;
  /**
   * The name differs from its resource: it holds R.dimen.slide_thumbnail_size.
   */
  public static final int thumbnail_size = R.dimen.slide_thumbnail_size;
}
