/*
 * Drawable ids of the draw plugin's four brush icons: pencil, chalk, marker and soft marker.
 */
package appresources;

import com.ixneren.slideshow.R;

/**
 * Drawable ids read through appresources.Drawables.
 */
public abstract class Drawables {
  public static final int iconBrushPencil = R.drawable.editor_brush_pencil;
  public static final int iconBrushChalk = R.drawable.editor_brush_chalk;
  public static final int iconBrushMarker = R.drawable.editor_brush_marker;
  public static final int iconBrushSoftMarker = R.drawable.editor_brush_soft_marker;
}
