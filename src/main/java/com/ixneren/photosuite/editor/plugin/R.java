package com.ixneren.photosuite.editor.plugin;

/**
 * Resource ids that the crop, slim and filter tools read as R.
 */
public abstract class R {
  public abstract static class layout {
    public static final int plugin_crop_toolbar = com.ixneren.slideshow.R.layout.plugin_crop_toolbar;
    public static final int crop_help = com.ixneren.slideshow.R.layout.plugin_crop_help;
    public static final int plugin_diet_toolbar = com.ixneren.slideshow.R.layout.plugin_diet_toolbar;
    public static final int plugin_diet_seekbar = com.ixneren.slideshow.R.layout.plugin_diet_seekbar;
    public static final int toolbar_filter = com.ixneren.slideshow.R.layout.plugin_filter_toolbar;
    public static final int toolbar_seekbar = com.ixneren.slideshow.R.layout.plugin_filter_seekbar;
  }

  public abstract static class id {
    public static final int crop_shape_list = com.ixneren.slideshow.R.id.crop_shape_list;
    public static final int diet_horizontal_tab = com.ixneren.slideshow.R.id.diet_horizontal_tab;
    public static final int diet_vertical_tab = com.ixneren.slideshow.R.id.diet_vertical_tab;
    public static final int diet_seekbar = com.ixneren.slideshow.R.id.diet_seekbar;
    public static final int filter_icon_list = com.ixneren.slideshow.R.id.filter_icon_list;
    public static final int level_seekbar = com.ixneren.slideshow.R.id.level_seekbar;
  }

  public abstract static class drawable {
    public static final int crop_free = com.ixneren.slideshow.R.drawable.editor_crop_free;
    public static final int crop_square = com.ixneren.slideshow.R.drawable.editor_crop_square;
    public static final int crop_landscape_2_3 = com.ixneren.slideshow.R.drawable.editor_crop_landscape_2_3;
    public static final int crop_portrait_3_2 = com.ixneren.slideshow.R.drawable.editor_crop_portrait_3_2;
    public static final int crop_landscape_3_4 = com.ixneren.slideshow.R.drawable.editor_crop_landscape_3_4;
    public static final int crop_portrait_4_3 = com.ixneren.slideshow.R.drawable.editor_crop_portrait_4_3;
    public static final int crop_16_9 = com.ixneren.slideshow.R.drawable.editor_crop_16_9;
  }

  public abstract static class color {
    public static final int crop_border = com.ixneren.slideshow.R.color.crop_border;
    public static final int crop_shade = com.ixneren.slideshow.R.color.crop_shade;
    public static final int icon_selected = com.ixneren.slideshow.R.color.editor_selection;
    public static final int selection_color = com.ixneren.slideshow.R.color.editor_selection;
  }

  public abstract static class dimen {
    public static final int secondary_toolbar_height = com.ixneren.slideshow.R.dimen.editor_secondary_toolbar_height;
    public static final int toolbar_height = com.ixneren.slideshow.R.dimen.editor_toolbar_height;
  }
}
