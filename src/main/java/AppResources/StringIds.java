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
  public static final int FC2_promo_text2 = R.string.FC2_promo_text2;
  public static final int FC2_promo_text3 = R.string.FC2_promo_text3;
  public static final int FC2_promo_text4 = R.string.FC2_promo_text4;
}
