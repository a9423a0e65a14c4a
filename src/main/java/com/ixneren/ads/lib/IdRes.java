/*
 * Binds to constants, valued as the app's R.id fields, the view ids the ads library looks up in
 * its offer screens and dialogs and in the banner area of host screens, so library code reads
 * IdRes instead of R.id.
 */
package com.ixneren.ads.lib;

import com.ixneren.slideshow.R;

/**
 * View ids of the library's layouts, and of the banner area of host screens.
 */
public abstract class IdRes {
  public static final int IMAGE = R.id.offer_fullscreen_image;
  public static final int CLOSE_BUTTON = R.id.close_button;
  public static final int yes_button = R.id.yes_button;
  public static final int not_now_button = R.id.not_now_button;
  public static final int offer_title = R.id.offer_title;
  public static final int offer_description = R.id.offer_description;
  public static final int offer_free = R.id.offer_free;
  public static final int offer_image = R.id.offer_image;
  public static final int AD_CONTAINER = R.id.ad_container;
  public static final int AD_PLACEHOLDER = R.id.ad_placeholder;
}
