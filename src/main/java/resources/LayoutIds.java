/*
 * Gives field names to editor plugin layouts: the mix tool's toolbars, tutorials and help; the
 * text tool's toolbar, options, editor, font popup, font rows and help; and the diffgame activity
 * layout.
 */
package resources;

import com.ixneren.slideshow.R;

/**
 * Layout ids read through resources.LayoutIds.
 */
public abstract class LayoutIds {
  public static final int plugin_mix_toolbar = R.layout.plugin_mix_toolbar;
  public static final int plugin_mix_seek_toolbar = R.layout.plugin_mix_seek_toolbar;
  public static final int tutorial_mix_clear = R.layout.plugin_mix_tutorial_clear;
  public static final int tutorial_mix_erase = R.layout.plugin_mix_tutorial_erase;
  public static final int help_mix = R.layout.plugin_mix_help;
  public static final int text_toolbar = R.layout.plugin_text_toolbar;
  public static final int text_options_layout = R.layout.plugin_text_options;
  public static final int text_layout = R.layout.plugin_text_edit;
  public static final int text_fonts_popup = R.layout.plugin_text_fonts_popup;
  public static final int font_list_item = R.layout.plugin_text_font_item;
  /**
   * text_album_buttons names plugin_text_help, so look the layout up by its R name before changing
   * it.
   */
  public static final int text_album_buttons = R.layout.plugin_text_help;
  public static final int diffGameActivity = R.layout.diffgame_activity;
}
