/*
 * Layout resource ids for the post-share wall, the content grid, the toolbars, seek bars and help
 * screens of the clone, makeup, sticker and whiten plugins, the promo screens and the quiz
 * activity.
 */
package AppResources;

import com.ixneren.slideshow.R;

/**
 * Layout ids read through AppResources.LayoutIds.
 */
public abstract class LayoutIds {
  public static final int post_share_wall = R.layout.post_share_wall;
  public static final int content_grid = R.layout.content_grid;
  public static final int post_share_title_item = R.layout.post_share_title_item;
  /**
   * toolbar, seekBarLayout and helpVideo are the clone plugin's layouts; helpVideo inflates
   * plugin_clone_help.
   */
  public static final int toolbar = R.layout.plugin_clone_toolbar;
  public static final int seekBarLayout = R.layout.plugin_clone_seekbar;
  public static final int helpVideo = R.layout.plugin_clone_help;
  public static final int makeupToolbar = R.layout.plugin_makeup_toolbar;
  public static final int makeupSecondaryToolbar = R.layout.plugin_makeup_secondary_toolbar;
  public static final int makeupHelp = R.layout.plugin_makeup_help;
  public static final int plugin_sticker_toolbar = R.layout.plugin_sticker_toolbar;
  public static final int plugin_sticker_adjust_toolbar = R.layout.plugin_sticker_adjust_toolbar;
  /**
   * plugin_sticker_features inflates the sticker help layout, plugin_sticker_help.
   */
  public static final int plugin_sticker_features = R.layout.plugin_sticker_help;
  public static final int whitenToolbar = R.layout.plugin_whiten_toolbar;
  public static final int whitenHelp = R.layout.plugin_whiten_help;
  public static final int face_editor_promo = R.layout.face_editor_promo;
  public static final int fc2_promo_layout = R.layout.fc2_promo_layout;
  public static final int generic_promo = R.layout.generic_promo;
  /**
   * activity_quiz inflates the quiz_activity layout.
   */
  public static final int activity_quiz = R.layout.quiz_activity;
}
