/*
 * Binds the view resource ids used by the editor and other screens to constants, so callers read
 * ViewIds rather than R.id. Each constant holds the same value as its R.id field, so it works
 * anywhere a view id does, such as findViewById or a comparison with View.getId().
 */
package appresources;

import com.ixneren.slideshow.R;

/**
 * View ids read through appresources.ViewIds.
 */
public abstract class ViewIds {
  public static final int credits_tap_target = R.id.credits_tap_target;
  /**
   * The tab ids; a click handler can tell the tabs apart by comparing the clicked view's getId()
   * with these.
   */
  public static final int tabDraw = R.id.tab_draw;
  public static final int tabBrushStyle = R.id.tab_brush_style;
  public static final int tabOpacity = R.id.tab_opacity;
  public static final int tabEraser = R.id.tab_eraser;
  public static final int tabPan = R.id.tab_pan;
  public static final int colorPalette = R.id.color_palette;
  public static final int colorPickerButton = R.id.color_picker_button;
  public static final int imageColorPickerButton = R.id.image_color_picker_button;
  public static final int brushStylePalette = R.id.brush_style_palette;
  /**
   * Ids of the four brush style choices inside brushStylePalette, matched the same way as the
   * tabs.
   */
  public static final int brushStylePencil = R.id.brush_style_pencil;
  public static final int brushStyleChalk = R.id.brush_style_chalk;
  public static final int brushStyleMarker = R.id.brush_style_marker;
  public static final int brushStyleSoftMarker = R.id.brush_style_soft_marker;
  /**
   * The seek bar and its label, which are shared by the tool settings.
   */
  public static final int toolSeekBar = R.id.tool_seek_bar;
  public static final int seekBarLabel = R.id.seek_bar_label;
  public static final int circle_button = R.id.circle_button;
  public static final int slit_button = R.id.slit_button;
  public static final int seek_bar = R.id.seek_bar;
  /**
   * Ids of the transform and smoothing buttons.
   */
  public static final int rotateButton = R.id.rotate_button;
  public static final int flipHorizontalButton = R.id.flip_horizontal_button;
  public static final int flipVerticalButton = R.id.flip_vertical_button;
  public static final int smoothStrongButton = R.id.smooth_strong_button;
  public static final int smoothSoftButton = R.id.smooth_soft_button;
  public static final int smoothEraseButton = R.id.smooth_erase_button;
  public static final int smoothMoveButton = R.id.smooth_move_button;
}
