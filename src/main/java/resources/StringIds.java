package resources;

import com.ixneren.slideshow.R;

/**
 * String ids read through resources.StringIds.
 */
public abstract class StringIds {
  public static final int faceEditorMissingMessage = R.string.editor_face_editor_missing;
  public static final int mix_clear_hint = R.string.mix_clear_hint;
  public static final int mix_start_hint = R.string.mix_start_hint;
  public static final int mix_pick_background = R.string.mix_pick_background;
  public static final int mix_stock_backgrounds = R.string.mix_stock_backgrounds;
  public static final int mix_tolerance = R.string.mix_tolerance;
  public static final int mix_opacity = R.string.mix_opacity;
  public static final int text_hint = R.string.text_hint;
  public static final int text = R.string.plugin_text_text;
  public static final int outline = R.string.plugin_text_outline;
}
