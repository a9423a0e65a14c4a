/*
 * Gives short field names to drawable ids for the image placeholder, the no-frame icon, two
 * textures, and the promo screen's logo, badge, install button states and sample photos.
 */
package res;

import com.ixneren.slideshow.R;

/**
 * Drawable ids read through res.Drawables.
 */
public abstract class Drawables {
  public static final int imagePlaceholder = R.drawable.image_placeholder;
  public static final int noFrameIcon = R.drawable.editor_no_frame;
  public static final int denimTexture = R.drawable.denim;
  /**
   * heartsTexture points at the drawable hearts2, so the field name and the resource name differ.
   */
  public static final int heartsTexture = R.drawable.hearts2;
  public static final int promoLogo = R.drawable.prinetro_promo_logo;
  public static final int promoBadge = R.drawable.prinetro_promo_badge;
  public static final int installButtonNormal = R.drawable.prinetro_install_button_normal;
  public static final int installButtonHighlighted = R.drawable.prinetro_install_button_highlighted;
  public static final int samplePhoto1 = R.drawable.prinetro_sample_photo_1;
  public static final int samplePhoto2 = R.drawable.prinetro_sample_photo_2;
}
