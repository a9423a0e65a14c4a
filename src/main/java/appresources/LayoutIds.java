/*
 * Layout ids for the toolbars, seek bar and help screens of the draw, focus, rotate and smooth
 * editor plugins.
 */
package appresources;

import com.ixneren.slideshow.R;

/**
 * Layout ids read through appresources.LayoutIds.
 */
public abstract class LayoutIds {
  public static final int drawToolbar = R.layout.plugin_draw_toolbar;
  public static final int drawSecondaryToolbar = R.layout.plugin_draw_secondary_toolbar;
  public static final int drawHelp = R.layout.plugin_draw_help;
  public static final int focus_toolbar = R.layout.plugin_focus_toolbar;
  public static final int focus_seekbar_toolbar = R.layout.plugin_focus_seekbar;
  /**
   * focus_extra inflates the focus plugin's help layout, plugin_focus_help.
   */
  public static final int focus_extra = R.layout.plugin_focus_help;
  /**
   * The rotate plugin has only a toolbar layout here and no help layout.
   */
  public static final int pluginRotateToolbar = R.layout.plugin_rotate_toolbar;
  public static final int pluginSmoothToolbar = R.layout.plugin_smooth_toolbar;
  public static final int smoothHelp = R.layout.plugin_smooth_help;
}
