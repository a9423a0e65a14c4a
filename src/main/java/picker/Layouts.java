package picker;

import com.ixneren.slideshow.R;

/**
 * Layouts of the sound picker widget.
 */
public abstract class Layouts {
  public static final int sound_picker_widget = R.layout.sound_picker_widget;
  public static final int sound_picker_item = R.layout.sound_picker_item;
}
