package app.resources;

import com.ixneren.slideshow.R;

/**
 * Strings of the share panel.
 */
public abstract class StringIds {
    public static final int save_to_gallery = R.string.save_to_gallery;
}
