/*
 * Gives field names to view ids of two editor plugins and the diffgame screen. These are the mix
 * tool's buttons and seek bar; the text tool's buttons, panels, alignment and bubble controls and
 * font list; and the diffgame's panels, images, timer, score, result and share views.
 */
package resources;

import com.ixneren.slideshow.R;

/**
 * View ids read through resources.ViewIds.
 */
public abstract class ViewIds {
  /**
   * Mix and text fields keep snake_case names equal to their R.id names.
   */
  public static final int mix_background_button = R.id.mix_background_button;
  public static final int mix_clear_button = R.id.mix_clear_button;
  public static final int mix_erase_button = R.id.mix_erase_button;
  public static final int mix_restore_button = R.id.mix_restore_button;
  public static final int mix_move_button = R.id.mix_move_button;
  /**
   * tool_seek_bar and tool_seek_bar_title carry no mix_ prefix, in either the field or the R name.
   */
  public static final int tool_seek_bar = R.id.tool_seek_bar;
  public static final int tool_seek_bar_title = R.id.tool_seek_bar_title;
  public static final int text_text_button = R.id.text_text_button;
  public static final int text_text_color_button = R.id.text_text_color_button;
  public static final int text_stroke_button = R.id.text_stroke_button;
  public static final int text_align_button = R.id.text_align_button;
  public static final int text_font_button = R.id.text_font_button;
  public static final int text_bubble_button = R.id.text_bubble_button;
  public static final int text_panel = R.id.text_panel;
  public static final int text_opacity_seekbar = R.id.text_opacity_seekbar;
  public static final int text_palette_label = R.id.text_palette_label;
  public static final int text_align_panel = R.id.text_align_panel;
  public static final int text_align_left = R.id.text_align_left;
  public static final int text_align_center = R.id.text_align_center;
  public static final int text_align_right = R.id.text_align_right;
  public static final int text_bubble_panel = R.id.text_bubble_panel;
  /**
   * The bubble controls, from model_bubble_button to bubble_width_seekbar, lack the text_ prefix
   * that the other text fields share.
   */
  public static final int model_bubble_button = R.id.model_bubble_button;
  public static final int flip_bubble_button = R.id.flip_bubble_button;
  public static final int fill_bubble_button = R.id.fill_bubble_button;
  public static final int outline_bubble_button = R.id.outline_bubble_button;
  public static final int bubble_width_seekbar = R.id.bubble_width_seekbar;
  public static final int text_editor = R.id.text_editor;
  /**
   * font_list is R.id.font_list, the same id as res.Ids.fontList.
   */
  public static final int font_list = R.id.font_list;
  public static final int font_bold_button = R.id.font_bold_button;
  public static final int font_italic_button = R.id.font_italic_button;
  public static final int font_ready_button = R.id.font_ready_button;
  public static final int font_more_button = R.id.font_more_button;
  /**
   * item_name and item_radio hold R.id.item_name and R.id.item_radio, which are distinct from
   * res.Ids.fontName and res.Ids.fontRadio.
   */
  public static final int item_name = R.id.item_name;
  public static final int item_radio = R.id.item_radio;
  /**
   * Diffgame fields use camelCase names for R ids with the diffgame_ prefix, so a field name does
   * not match its R name; search by the R name when renaming.
   */
  public static final int preGamePanel = R.id.diffgame_pre_game_panel;
  public static final int gamePanel = R.id.diffgame_game_panel;
  public static final int resultScroll = R.id.diffgame_result_scroll;
  public static final int foundCountText = R.id.diffgame_found_count;
  public static final int diffImages = R.id.diffgame_images;
  public static final int leftImage = R.id.diffgame_left_image;
  public static final int rightImage = R.id.diffgame_right_image;
  public static final int timerText = R.id.diffgame_timer;
  public static final int scoreText = R.id.diffgame_score;
  public static final int containerLayout = R.id.diffgame_container;
  public static final int hintButton = R.id.diffgame_hint_button;
  /**
   * finalScoreText holds the view id diffgame_final_score, while resources.StringIds.finalScore
   * holds the string with the same R name; they are different resource types.
   */
  public static final int finalScoreText = R.id.diffgame_final_score;
  public static final int rankText = R.id.diffgame_rank;
  public static final int trophy = R.id.diffgame_trophy;
  public static final int resultPanel = R.id.diffgame_result_panel;
  public static final int startAnotherButton = R.id.diffgame_start_another;
  public static final int loadingIndicator = R.id.diffgame_loading;
  public static final int startAgainButton = R.id.diffgame_start_again;
  public static final int shareInApp = R.id.diffgame_share_in_app;
  public static final int shareAppIcon = R.id.diffgame_share_app_icon;
  public static final int shareAppLabel = R.id.diffgame_share_app_label;
  public static final int extraShareButton = R.id.diffgame_extra_share;
  public static final int extraShareDivider = R.id.diffgame_extra_share_divider;
  public static final int moreShareOptions = R.id.diffgame_more_share_options;
}
