package res;

import com.ixneren.slideshow.R;

/**
 * Colour ids read through res.Colors.
 */
public abstract class Colors {
  public static final int buttonText = R.color.packs_button_text;
  public static final int disabledButtonText = R.color.packs_button_text_disabled;
}
