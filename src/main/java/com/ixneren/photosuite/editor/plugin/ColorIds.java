/*
 * Aliases the tool code's colour names to the app's colour resource ids.
 */
package com.ixneren.photosuite.editor.plugin;

import com.ixneren.slideshow.R;

/**
 * Colour ids read through com.ixneren.photosuite.editor.plugin.ColorIds.
 */
public abstract class ColorIds {
  public static final int selectedIcon = R.color.editor_selection;
  public static final int indicator_color = R.color.editor_line;
  /**
   * This name and the next share one resource, so changing it restyles both.
   */
  public static final int mix_outside_overlay = R.color.editor_overlay_background;
  public static final int plugin_text_dim_background = R.color.editor_overlay_background;
}
