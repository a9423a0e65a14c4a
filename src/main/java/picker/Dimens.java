package picker;

import com.ixneren.slideshow.R;

/**
 * Dimensions of the sound picker widget.
 */
public abstract class Dimens {
  public static final int sound_card_min_width = R.dimen.sp_sound_card_min_width;
}
