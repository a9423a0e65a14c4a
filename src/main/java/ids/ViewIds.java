/*
 * Aliases thirty-six view ids from R, each constant named exactly like its R.id entry, so a lookup
 * through ViewIds finds the same view as one through R. The class is abstract and holds only
 * static fields. Entries are listed in ASCII order of their names, camel case and snake case
 * mixed.
 */
package ids;

import com.ixneren.slideshow.R;

/**
 * View ids read through ids.ViewIds.
 */
public abstract class ViewIds {
  /**
   * Because of the sorted order, ids sharing a prefix sit together: the three annual_plan ids
   * here, and later the feature_, gif_, search_, record and voiceOver ids.
   */
  public static final int annual_plan_description = R.id.annual_plan_description;
  public static final int annual_plan_label = R.id.annual_plan_label;
  public static final int annual_plan_price = R.id.annual_plan_price;
  public static final int bottom_get_it_button = R.id.bottom_get_it_button;
  public static final int center_get_it_button = R.id.center_get_it_button;
  public static final int center_title = R.id.center_title;
  public static final int count_badge = R.id.count_badge;
  /**
   * deleteVoiceOver sorts by its first letter among the snake-case names rather than apart from
   * them.
   */
  public static final int deleteVoiceOver = R.id.deleteVoiceOver;
  public static final int dismiss_button = R.id.dismiss_button;
  public static final int feature_full_hd = R.id.feature_full_hd;
  public static final int feature_logo = R.id.feature_logo;
  public static final int feature_no_watermark = R.id.feature_no_watermark;
  public static final int feature_unlimited = R.id.feature_unlimited;
  public static final int gif_image = R.id.gif_image;
  public static final int gif_list = R.id.gif_list;
  public static final int grid_container = R.id.grid_container;
  public static final int help_faq = R.id.help_faq;
  public static final int loading_view = R.id.loading_view;
  public static final int more_button = R.id.more_button;
  public static final int previewImage = R.id.previewImage;
  public static final int progress = R.id.progress;
  public static final int purchaseButton = R.id.purchaseButton;
  public static final int recordButton = R.id.recordButton;
  public static final int recordButtonBackground = R.id.recordButtonBackground;
  /**
   * ASCII order puts uppercase before lowercase, which is why recordTime comes before
   * recordingIndicator; new entries should keep to this order so lookups by eye stay reliable.
   */
  public static final int recordTime = R.id.recordTime;
  public static final int recordingIndicator = R.id.recordingIndicator;
  public static final int restriction_content = R.id.restriction_content;
  public static final int search_clear = R.id.search_clear;
  public static final int search_field = R.id.search_field;
  public static final int status_text = R.id.status_text;
  public static final int thumbnail = R.id.thumbnail;
  public static final int toolbar = R.id.toolbar;
  public static final int voiceOverHint = R.id.voiceOverHint;
  public static final int voiceOverRoot = R.id.voiceOverRoot;
  public static final int volumeIcon = R.id.volumeIcon;
  public static final int volumeSeekBar = R.id.volumeSeekBar;
}
