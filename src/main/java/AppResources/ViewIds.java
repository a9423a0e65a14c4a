/*
 * View ids looked up in the editor plugin toolbars, the post-share wall, the promo screens and the
 * quiz screen. Some ids are reached under two field names, so both names find the same view in a
 * layout. Each field only copies an id from R, so renaming a view id in a layout means changing it
 * here too.
 */
package AppResources;

import com.ixneren.slideshow.R;

/**
 * View ids read through AppResources.ViewIds.
 */
public abstract class ViewIds {
  /**
   * toolbar is a view id; the layout of the same name is LayoutIds.toolbar.
   */
  public static final int toolbar = R.id.toolbar;
  public static final int postShareWallContainer = R.id.post_share_wall_container;
  public static final int titleText = R.id.title_text;
  public static final int sizeTab = R.id.size_tab;
  /**
   * opacityTab and opacity_tab both hold R.id.opacity_tab.
   */
  public static final int opacityTab = R.id.opacity_tab;
  public static final int seekBar = R.id.seek_bar;
  public static final int lipstickButton = R.id.lipstick_button;
  public static final int powderButton = R.id.powder_button;
  public static final int eyeShadowButton = R.id.eye_shadow_button;
  public static final int eraserButton = R.id.eraser_button;
  public static final int moveButton = R.id.move_button;
  /**
   * colorPicker and color_picker both hold R.id.color_picker.
   */
  public static final int colorPicker = R.id.color_picker;
  public static final int imageColorPickerButton = R.id.image_color_picker_button;
  public static final int whitenButton = R.id.whiten_button;
  public static final int clearButton = R.id.clear_button;
  public static final int add_stickers_button = R.id.add_stickers_button;
  public static final int color_picker = R.id.color_picker;
  public static final int sticker_grid_container = R.id.sticker_grid_container;
  public static final int sticker_select_title = R.id.sticker_select_title;
  public static final int paint_color_container = R.id.paint_color_container;
  public static final int adjustments_container = R.id.adjustments_container;
  public static final int opacity_seekbar = R.id.opacity_seekbar;
  public static final int opacity_tab = R.id.opacity_tab;
  public static final int colorize_tab = R.id.colorize_tab;
  public static final int flip_horizontal_tab = R.id.flip_horizontal_tab;
  public static final int flip_vertical_tab = R.id.flip_vertical_tab;
  public static final int adjust_seekbar = R.id.adjust_seekbar;
  public static final int close_button = R.id.close_button;
  public static final int open_button = R.id.open_button;
  /**
   * Promo screen views: the movie player, the download button, the landing image and the offer
   * title, description and image.
   */
  public static final int movie_player = R.id.movie_player;
  public static final int download_button = R.id.download_button;
  public static final int landing_image = R.id.landing_image;
  public static final int offer_title = R.id.offer_title;
  public static final int offer_description = R.id.offer_description;
  public static final int offer_image = R.id.offer_image;
  /**
   * Each quiz field maps to an id with the quiz_ prefix, except answers_container and answer_1 to
   * answer_3, which keep their own names.
   */
  public static final int root_container = R.id.quiz_root_container;
  public static final int quiz_progress = R.id.quiz_progress;
  public static final int result_scroll = R.id.quiz_result_scroll;
  public static final int questions_bar = R.id.quiz_questions_bar;
  public static final int question_layout = R.id.quiz_question_layout;
  public static final int next_quiz_panel = R.id.quiz_next_quiz_panel;
  public static final int quiz_image = R.id.quiz_image;
  public static final int quiz_title = R.id.quiz_title;
  public static final int answers_container = R.id.answers_container;
  public static final int answer_1 = R.id.answer_1;
  public static final int answer_2 = R.id.answer_2;
  public static final int answer_3 = R.id.answer_3;
  /**
   * Result panel views: retry, sharing through the app, Facebook or more, and the score, headline
   * and icon.
   */
  public static final int retry_button = R.id.quiz_retry_button;
  public static final int share_app_button = R.id.quiz_share_app_button;
  public static final int share_app_icon = R.id.quiz_share_app_icon;
  public static final int share_app_label = R.id.quiz_share_app_label;
  public static final int share_facebook_button = R.id.quiz_share_facebook_button;
  public static final int share_facebook_icon = R.id.quiz_share_facebook_icon;
  public static final int share_facebook_label = R.id.quiz_share_facebook_label;
  public static final int share_more_button = R.id.quiz_share_more_button;
  public static final int result_score = R.id.quiz_result_score;
  public static final int result_headline = R.id.quiz_result_headline;
  public static final int result_icon = R.id.quiz_result_icon;
}
