/*
 * Aliases thirteen view ids of the sound picker; each R.id name carries an sp_ prefix that the
 * constant names drop, and so does each constant below.
 */
package picker;

import com.ixneren.slideshow.R;

/**
 * View ids of the sound picker widget.
 */
public abstract class Ids {
  /**
   * The constant name does not match its resource: it holds R.id.sp_sound_picker_widget.
   */
  public static final int color_picker_widget = R.id.sp_sound_picker_widget;
  public static final int sound_list = R.id.sp_sound_list;
  public static final int add_button = R.id.sp_add_button;
  public static final int plus_button = R.id.sp_plus_button;
  public static final int mute_button = R.id.sp_mute_button;
  public static final int picker_help = R.id.sp_picker_help;
  public static final int picker_title = R.id.sp_picker_title;
  public static final int ok_button = R.id.sp_ok_button;
  /**
   * These short names share the simple class name Ids with ids.Ids, so the import decides which
   * class a reference such as Ids.title means.
   */
  public static final int icon = R.id.sp_icon;
  public static final int badge = R.id.sp_badge;
  public static final int click_target = R.id.sp_click_target;
  public static final int title = R.id.sp_title;
  public static final int duration = R.id.sp_duration;
}
