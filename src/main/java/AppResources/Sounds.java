package AppResources;

import com.ixneren.slideshow.R;

/**
 * Raw sound ids read through AppResources.Sounds.
 */
public abstract class Sounds {
  public static final int NOTIFICATION_SOUND = R.raw.rendering_ready_sound;
}
