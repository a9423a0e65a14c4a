/*
 * Gives camelCase field names to layout ids for the gallery and sign-in fragments, the pack
 * download screen and its rows, a set of reusable dialog, row and cell layouts, and the text
 * picker's font panel, font row and style dialog.
 */
package res;

import com.ixneren.slideshow.R;

/**
 * Layout ids read through res.Layouts.
 */
public abstract class Layouts {
  public static final int galleryFragment = R.layout.fragment_gallery;
  public static final int facebookLoginFragment = R.layout.fragment_facebook_login;
  public static final int activityDownloadPacks = R.layout.activity_download_packs;
  public static final int packListItem = R.layout.pack_list_item;
  public static final int nativeAdListItem = R.layout.native_ad_list_item;
  public static final int packPreviewDialog = R.layout.pack_preview_dialog;
  public static final int bitmapItem = R.layout.bitmap_item;
  public static final int confirmDialog = R.layout.confirm_dialog;
  public static final int emptyItem = R.layout.empty_item;
  public static final int feedbackDialog = R.layout.feedback_dialog;
  public static final int imageRow = R.layout.image_row;
  public static final int labelCell = R.layout.label_cell;
  public static final int ratingItem = R.layout.rating_item;
  public static final int textCell = R.layout.text_cell;
  public static final int textItem = R.layout.text_item;
  public static final int toggleCell = R.layout.toggle_cell;
  /**
   * fontPanel here is a layout id, while res.Ids.fontPanel is a view id; the two share a field
   * name but hold different R values.
   */
  public static final int fontPanel = R.layout.textpicker_font_panel;
  public static final int fontListItem = R.layout.textpicker_font_list_item;
  public static final int styleDialog = R.layout.textpicker_style_dialog;
}
