/*
 * Binds the layouts the ads library inflates for its full-screen offer, more-apps dialog, offer
 * wall and loading dialog to constants.
 */
package com.ixneren.ads.lib;

import com.ixneren.slideshow.R;

/**
 * Layouts of the library's screens.
 */
public abstract class LayoutIds {
  public static final int FULL_SCREEN_OFFER = R.layout.full_screen_offer;
  public static final int more_apps_dialog = R.layout.more_apps_dialog;
  public static final int offer_wall = R.layout.offer_wall;
  public static final int offer_wall_item = R.layout.offer_wall_item;
  public static final int loading_dialog = R.layout.loading_dialog;
}
