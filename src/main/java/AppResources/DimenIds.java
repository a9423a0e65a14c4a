/*
 * Dimension resource ids for the size of a material item and the heights of the editor's two
 * toolbars.
 */
package AppResources;

import com.ixneren.slideshow.R;

/**
 * Dimension ids read through AppResources.DimenIds.
 */
public abstract class DimenIds {
  public static final int material_item_size = R.dimen.material_item_size;
  public static final int toolbarHeight = R.dimen.editor_toolbar_height;
  /**
   * secondaryToolbarHeight and secondary_toolbar_height hold the same id, so either name reads the
   * same dimension.
   */
  public static final int secondaryToolbarHeight = R.dimen.editor_secondary_toolbar_height;
  public static final int secondary_toolbar_height = R.dimen.editor_secondary_toolbar_height;
}
