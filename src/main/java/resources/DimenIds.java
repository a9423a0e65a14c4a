/*
 * Gives field names to editor dimension ids: the thumbnail size, the seek toolbar height and two
 * text plugin panel heights.
 */
package resources;

import com.ixneren.slideshow.R;

/**
 * Dimension ids read through resources.DimenIds.
 */
public abstract class DimenIds {
  public static final int thumbnailSize = R.dimen.editor_thumbnail_size;
  /**
   * This is editor_secondary_toolbar_height, the same value as
   * res.DimenIds.secondary_toolbar_height.
   */
  public static final int seek_toolbar_height = R.dimen.editor_secondary_toolbar_height;
  public static final int plugin_text_align_height = R.dimen.plugin_text_align_height;
  public static final int plugin_text_full_controls_height = R.dimen.plugin_text_full_controls_height;
}
