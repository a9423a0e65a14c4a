/*
 * Aliases seven drawable resource ids of the sound picker; each resource name carries an sp_
 * prefix that the constant names drop.
 */
package picker;

import com.ixneren.slideshow.R;

/**
 * Icons and card images of the sound picker widget.
 */
public abstract class Drawables {
  public static final int ic_sound_mute = R.drawable.sp_ic_sound_mute;
  public static final int ic_sound_import = R.drawable.sp_ic_sound_import;
  public static final int ic_sound_join = R.drawable.sp_ic_sound_join;
  /**
   * sound_card_1 to sound_card_3 are numbered resources, and sound_card_default is a separate one.
   */
  public static final int sound_card_1 = R.drawable.sp_sound_card_1;
  public static final int sound_card_2 = R.drawable.sp_sound_card_2;
  public static final int sound_card_3 = R.drawable.sp_sound_card_3;
  public static final int sound_card_default = R.drawable.sp_sound_card_default;
}
