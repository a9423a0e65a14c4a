/*
 * Makeup palettes as array resource ids, one each for lipstick, powder and eye shadow, to be read
 * through the resource system.
 */
package AppResources;

import com.ixneren.slideshow.R;

/**
 * Array ids read through AppResources.ArrayIds.
 */
public abstract class ArrayIds {
  public static final int lipstickColors = R.array.makeup_lipstick_colors;
  public static final int powderColors = R.array.makeup_powder_colors;
  public static final int eyeShadowColors = R.array.makeup_eye_shadow_colors;
}
