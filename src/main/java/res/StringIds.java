/*
 * Gives field names to the no-frame label and to the promo screen's strings: a title, two
 * subtitles and five numbered feature lines.
 */
package res;

import com.ixneren.slideshow.R;

/**
 * String ids read through res.StringIds.
 */
public abstract class StringIds {
  public static final int noFrame = R.string.no_frame;
  public static final int promoTitle = R.string.prinetro_promo_title;
  public static final int promoSubtitle = R.string.prinetro_promo_subtitle;
  public static final int promoIntroSubtitle = R.string.prinetro_promo_intro_subtitle;
  /**
   * The feature lines are five separate fields, so a sixth line needs its own string resource and
   * its own field here.
   */
  public static final int promoFeature1 = R.string.prinetro_promo_feature1;
  public static final int promoFeature2 = R.string.prinetro_promo_feature2;
  public static final int promoFeature3 = R.string.prinetro_promo_feature3;
  public static final int promoFeature4 = R.string.prinetro_promo_feature4;
  public static final int promoFeature5 = R.string.prinetro_promo_feature5;
}
