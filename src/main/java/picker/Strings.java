/*
 * Aliases thirteen string resource ids of the sound picker; each R.string name is the constant
 * name with an sp_ prefix.
 */
package picker;

import com.ixneren.slideshow.R;

/**
 * Strings of the sound picker widget.
 */
public abstract class Strings {
  public static final int sound_used_in_merged = R.string.sp_sound_used_in_merged;
  public static final int cant_delete_sound_title = R.string.sp_cant_delete_sound_title;
  public static final int cant_delete_selected_sound_alert = R.string.sp_cant_delete_selected_sound_alert;
  public static final int delete_sound_confirm = R.string.sp_delete_sound_confirm;
  public static final int mute = R.string.sp_mute;
  public static final int import_sound = R.string.sp_import_sound;
  public static final int join_sounds = R.string.sp_join_sounds;
  /**
   * Shown as a toast by SoundPreviewDialog when installing a catalog sound's pack does not report
   * success.
   */
  public static final int sound_load_error = R.string.sp_sound_load_error;
  /**
   * import_error_title, unsupported_file_type and import_io_error are distinct ids, each mapped
   * one-to-one to its own sp_-prefixed string.
   */
  public static final int import_error_title = R.string.sp_import_error_title;
  public static final int unsupported_file_type = R.string.sp_unsupported_file_type;
  public static final int import_io_error = R.string.sp_import_io_error;
  public static final int select_first_sound = R.string.sp_select_first_sound;
  public static final int select_second_sound = R.string.sp_select_second_sound;
}
