/*
 * Each field is an alias for an R id, grouped by the widget that uses it. The shared code refers
 * to these holders instead of R, so a renamed resource is changed only here.
 */
package com.ixneren.common.android;

import com.ixneren.slideshow.R;

/**
 * Resource ids read by the shared widgets, as a thin view on R.
 */
public abstract class ResourceIds {

  /**
   * This shares its simple name with the top-level RateDialogResourceIds in this package, which
   * holds the chooser item layout. This one holds the dialog layout, so callers must qualify it as
   * ResourceIds.RateDialogResourceIds.
   */
  public static abstract class RateDialogResourceIds {
    public static final int layout = R.layout.common_rate_dialog;
  }

  public static abstract class SlidingPanelResourceIds {
    public static final int layout = R.layout.common_sliding_panel;
  }

  public static abstract class ButtonResourceIds {
    public static final int rateButton = R.id.rateButton;
    public static final int laterButton = R.id.laterButton;
    public static final int noThanksButton = R.id.noThanksButton;
    public static final int footer = R.id.footer;
    public static final int title = R.id.title;
    public static final int image = R.id.image;
    public static final int customContainer = R.id.customContainer;
  }

  public static abstract class AnalyticsResourceIds {
    public static final int trackingId = R.xml.common_analytics_tracker;
  }

  /**
   * Four strings, one for each time of day.
   */
  public static abstract class StringResourceIds {
    public static final int installApp = R.string.common_install_app;
    public static final int morning = R.string.common_morning;
    public static final int afternoon = R.string.common_afternoon;
    public static final int evening = R.string.common_evening;
    public static final int night = R.string.common_night;
  }
}
