/*
 * String resource ids for the ads header, the app name, the content grid, the sticker picker, both
 * promo screens, and the quiz's result, share, load failure and retry texts. Each field copies one
 * id from R under a name that callers read.
 */
package AppResources;

import com.ixneren.slideshow.R;

/**
 * String ids read through AppResources.StringIds.
 */
public abstract class StringIds {
  public static final int ads_header = R.string.ads_header;
  public static final int app_name = R.string.app_name;
  public static final int extensions_grid_more_title = R.string.extensions_grid_more_title;
  public static final int select_sticker = R.string.select_sticker;
  public static final int promo_title = R.string.promo_title;
  public static final int promo_subtitle = R.string.promo_subtitle;
  public static final int promo_logo_text = R.string.promo_logo_text;
  /**
   * Of the FC2 promo texts, only texts 2 to 4 have ids here.
   */
  public static final int FC2_promo_text2 = R.string.FC2_promo_text2;
  public static final int FC2_promo_text3 = R.string.FC2_promo_text3;
  public static final int FC2_promo_text4 = R.string.FC2_promo_text4;
  /**
   * The quiz result score string comes first, then the low, medium, high and perfect result texts.
   */
  public static final int quiz_result_score = R.string.quiz_result_score;
  public static final int quiz_result_low = R.string.quiz_result_low;
  public static final int quiz_result_medium = R.string.quiz_result_medium;
  public static final int quiz_result_high = R.string.quiz_result_high;
  public static final int quiz_result_perfect = R.string.quiz_result_perfect;
  public static final int quiz_share_title = R.string.quiz_share_title;
  /**
   * loadFailed and retry hold the quiz_load_failed and quiz_retry strings.
   */
  public static final int loadFailed = R.string.quiz_load_failed;
  public static final int retry = R.string.quiz_retry;
  public static final int quiz_share_image_footer = R.string.quiz_share_image_footer;
}
