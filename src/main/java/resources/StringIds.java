/*
 * Gives field names to string ids for the editor's missing face editor message, the mix tool's
 * hints and labels, the text tool's labels, and the diffgame's score, ranks, share text and load
 * error strings.
 */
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
  public static final int finalScore = R.string.diffgame_final_score;
  /**
   * The four rank fields run from poor through fair and good to perfect.
   */
  public static final int rankPoor = R.string.diffgame_rank_poor;
  public static final int rankFair = R.string.diffgame_rank_fair;
  public static final int rankGood = R.string.diffgame_rank_good;
  public static final int rankPerfect = R.string.diffgame_rank_perfect;
  public static final int shareMessage = R.string.diffgame_share_message;
  /**
   * loadErrorTitle and loadErrorMessage pair as a title and a body. retry here uses a diffgame_
   * resource, unlike res.Strings.retry, which is packs_retry.
   */
  public static final int loadErrorTitle = R.string.diffgame_load_error_title;
  public static final int loadErrorMessage = R.string.diffgame_load_error_message;
  public static final int retry = R.string.diffgame_retry;
  public static final int quit = R.string.diffgame_quit;
}
