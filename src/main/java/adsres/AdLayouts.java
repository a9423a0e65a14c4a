package adsres;

import com.ixneren.slideshow.R;

/**
 * Layouts of the native ad rows.
 */
public abstract class AdLayouts {
  public static final int nativeAdItem = R.layout.native_ad_item;
  public static final int nativeAdUnit = R.layout.native_ad_unit;
}
