/*
 * Gives field names to two editor drawables; neither field name matches its drawable's name.
 */
package resources;

import com.ixneren.slideshow.R;

/**
 * Drawable ids read through resources.Drawables.
 */
public abstract class Drawables {
  public static final int text_remove_button = R.drawable.editor_remove_button;
  public static final int undo = R.drawable.editor_preview_button;
}
