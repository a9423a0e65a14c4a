/*
 * Collects view ids from several layouts under camelCase field names, among them the pack list
 * screen, the native ad row, the pack preview dialog, the rating and feedback views and the font
 * picker.
 */
package res;

import com.ixneren.slideshow.R;

/**
 * View ids read through res.Ids.
 */
public abstract class Ids {
  public static final int statusText = R.id.status_text;
  public static final int loginButton = R.id.login_button;
  /**
   * root holds the same id as resources.Ids.root.
   */
  public static final int root = R.id.root;
  public static final int packList = R.id.pack_list;
  public static final int loading = R.id.loading;
  public static final int notifyCheckbox = R.id.notify_checkbox;
  public static final int progress = R.id.progress;
  public static final int actionButton = R.id.action_button;
  public static final int subtitle = R.id.subtitle;
  public static final int title = R.id.title;
  public static final int newBadge = R.id.new_badge;
  public static final int icon = R.id.icon;
  public static final int previewButton = R.id.preview_button;
  public static final int nativeAdContainer = R.id.native_ad_container;
  public static final int nativeAdView = R.id.native_ad_view;
  public static final int mediaView = R.id.media_view;
  public static final int previewProgress = R.id.preview_progress;
  public static final int previewImage = R.id.preview_image;
  public static final int previewTitle = R.id.preview_title;
  public static final int cancelButton = R.id.cancel_button;
  /**
   * closeButton and installButton hold the same ids as the fields of the same name in res.ViewIds,
   * so either class finds those views.
   */
  public static final int closeButton = R.id.close_button;
  public static final int installButton = R.id.install_button;
  public static final int badge = R.id.badge;
  public static final int check = R.id.check;
  public static final int contentContainer = R.id.contentContainer;
  public static final int divider = R.id.divider;
  public static final int feedbackText = R.id.feedbackText;
  public static final int image = R.id.image;
  public static final int label = R.id.label;
  public static final int ratingBad = R.id.ratingBad;
  public static final int ratingGood = R.id.ratingGood;
  public static final int ratingNeutral = R.id.ratingNeutral;
  public static final int ratingTitle = R.id.ratingTitle;
  public static final int text = R.id.text;
  /**
   * fontPanel maps to font_list_panel and is a view id, while res.Layouts.fontPanel is a layout id
   * with the same field name, so check which class a call reads.
   */
  public static final int fontPanel = R.id.font_list_panel;
  public static final int fontList = R.id.font_list;
  public static final int addFontsButton = R.id.add_fonts_button;
  public static final int fontName = R.id.font_name;
  public static final int fontRadio = R.id.font_radio;
  public static final int styleGrid = R.id.style_grid;
}
