package res;

import com.ixneren.slideshow.R;

/**
 * Drawables of the image loader.
 */
public abstract class DrawableIds {
  public static final int imageLoadError = R.drawable.image_load_error;
}
