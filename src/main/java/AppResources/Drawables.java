/*
 * Drawable resource ids grouped by screen: editor action buttons, two promo screens, the download
 * button, quiz images, a game marker and a close icon. Each field only copies an id from R, so a
 * drawable renamed or removed in the resources must be changed here as well, or this class stops
 * compiling. Fields here are ids, so a caller still loads the drawable through the resources.
 */
package AppResources;

import com.ixneren.slideshow.R;

/**
 * Drawable ids read through AppResources.Drawables.
 */
public abstract class Drawables {
  /**
   * Apply, remove and preview buttons of the editor toolbars.
   */
  public static final int applyButton = R.drawable.editor_apply_button;
  public static final int remove_button = R.drawable.editor_remove_button;
  public static final int preview_button = R.drawable.editor_preview_button;
  /**
   * The promo_ ids are the images of one promo screen, starting with the normal and highlighted
   * states of its button.
   */
  public static final int promo_button = R.drawable.promo_button;
  public static final int promo_button_highlighted = R.drawable.promo_button_highlighted;
  public static final int promo_face_front = R.drawable.promo_face_front;
  public static final int promo_face_side = R.drawable.promo_face_side;
  public static final int promo_flash = R.drawable.promo_flash;
  public static final int promo_frame = R.drawable.promo_frame;
  public static final int promo_frame_front = R.drawable.promo_frame_front;
  public static final int promo_logo = R.drawable.promo_logo;
  public static final int promo_logo_color = R.drawable.promo_logo_color;
  public static final int promo_logo_step = R.drawable.promo_logo_step;
  public static final int promo_sparkle = R.drawable.promo_sparkle;
  public static final int promo_sparkles = R.drawable.promo_sparkles;
  public static final int promo_statue = R.drawable.promo_statue;
  /**
   * Normal and highlighted states of the download button, to be swapped when its state changes.
   */
  public static final int download_button_normal = R.drawable.download_button_normal;
  public static final int download_button_highlighted = R.drawable.download_button_highlighted;
  /**
   * The fc2_promo_ ids make up the other promo screen; it has five icons numbered 1 to 5 but icon
   * backgrounds numbered only 1 to 4.
   */
  public static final int fc2_promo_bottom_badge = R.drawable.fc2_promo_bottom_badge;
  public static final int fc2_promo_bottom_bar = R.drawable.fc2_promo_bottom_bar;
  public static final int fc2_promo_icon_1 = R.drawable.fc2_promo_icon_1;
  public static final int fc2_promo_icon_2 = R.drawable.fc2_promo_icon_2;
  public static final int fc2_promo_icon_3 = R.drawable.fc2_promo_icon_3;
  public static final int fc2_promo_icon_4 = R.drawable.fc2_promo_icon_4;
  public static final int fc2_promo_icon_5 = R.drawable.fc2_promo_icon_5;
  public static final int fc2_promo_icon_bg_1 = R.drawable.fc2_promo_icon_bg_1;
  public static final int fc2_promo_icon_bg_2 = R.drawable.fc2_promo_icon_bg_2;
  public static final int fc2_promo_icon_bg_3 = R.drawable.fc2_promo_icon_bg_3;
  public static final int fc2_promo_icon_bg_4 = R.drawable.fc2_promo_icon_bg_4;
  public static final int fc2_promo_logo = R.drawable.fc2_promo_logo;
  public static final int fc2_promo_pointer = R.drawable.fc2_promo_pointer;
  public static final int fc2_promo_result = R.drawable.fc2_promo_result;
  public static final int fc2_promo_screen = R.drawable.fc2_promo_screen;
  public static final int fc2_promo_sticker = R.drawable.fc2_promo_sticker;
  public static final int fc2_promo_tap_indicator = R.drawable.fc2_promo_tap_indicator;
  /**
   * Quiz answer background and back arrow, both taken from quiz_-prefixed drawables.
   */
  public static final int answer_background = R.drawable.quiz_answer_background;
  public static final int ic_arrow_back = R.drawable.quiz_ic_arrow_back;
  /**
   * highlight_marker holds the diffgame_highlight_marker drawable.
   */
  public static final int highlight_marker = R.drawable.diffgame_highlight_marker;
  /**
   * CANCEL_ACTION_ICON holds the close_icon drawable.
   */
  public static final int CANCEL_ACTION_ICON = R.drawable.close_icon;
}
