package com.ixneren.textpicker;

/**
 * Resource ids that the text picker and the downloadable-font picker read as R.
 */
public abstract class R {
  public abstract static class drawable {
    public static final int ic_tool_edit = com.ixneren.slideshow.R.drawable.text_icon;
    public static final int ic_tool_font = com.ixneren.slideshow.R.drawable.font_icon;
    public static final int ic_tool_style = com.ixneren.slideshow.R.drawable.color_icon;
    public static final int ic_tool_bubble = com.ixneren.slideshow.R.drawable.textpicker_bubble;
    public static final int ic_align_left = com.ixneren.slideshow.R.drawable.textpicker_align_left;
    public static final int ic_align_center = com.ixneren.slideshow.R.drawable.textpicker_align_center;
    public static final int ic_align_right = com.ixneren.slideshow.R.drawable.textpicker_align_right;
    public static final int ic_bold = com.ixneren.slideshow.R.drawable.bold_icon;
    public static final int ic_italic = com.ixneren.slideshow.R.drawable.italic_icon;
    public static final int ic_done = com.ixneren.slideshow.R.drawable.ic_done;
  }

  public abstract static class string {
    public static final int text_hint = com.ixneren.slideshow.R.string.textpicker_text_hint;
    public static final int all_languages = com.ixneren.slideshow.R.string.all_languages;
    public static final int font_download_failed = com.ixneren.slideshow.R.string.font_download_failed;
  }

  public abstract static class dimen {
    public static final int done_button_offset = com.ixneren.slideshow.R.dimen.textpicker_done_button_offset;
  }

  public abstract static class color {
    public static final int icon_pressed = com.ixneren.slideshow.R.color.textpicker_icon_pressed;
  }

  public abstract static class layout {
    public static final int activity_text_picker = com.ixneren.slideshow.R.layout.activity_text_picker;
    public static final int dialog_text_input = com.ixneren.slideshow.R.layout.dialog_text_input;
    public static final int activity_dynamic_font_picker = com.ixneren.slideshow.R.layout.activity_dynamic_font_picker;
    public static final int font_sample_item = com.ixneren.slideshow.R.layout.font_sample_item;
    public static final int subset_spinner_item = com.ixneren.slideshow.R.layout.subset_spinner_item;
  }

  public abstract static class id {
    public static final int content_root = com.ixneren.slideshow.R.id.content_root;
    public static final int bottom_inset = com.ixneren.slideshow.R.id.bottom_inset;
    public static final int tool_icons = com.ixneren.slideshow.R.id.tool_icons;
    public static final int done_button_container = com.ixneren.slideshow.R.id.done_button_container;
    public static final int font_panel = com.ixneren.slideshow.R.id.font_panel;
    public static final int style_panel = com.ixneren.slideshow.R.id.style_panel;
    public static final int text_color_presets = com.ixneren.slideshow.R.id.text_color_presets;
    public static final int text_color_custom = com.ixneren.slideshow.R.id.text_color_custom;
    public static final int stroke_color_presets = com.ixneren.slideshow.R.id.stroke_color_presets;
    public static final int stroke_color_custom = com.ixneren.slideshow.R.id.stroke_color_custom;
    public static final int bubble_color_presets = com.ixneren.slideshow.R.id.bubble_color_presets;
    public static final int bubble_color_custom = com.ixneren.slideshow.R.id.bubble_color_custom;
    public static final int bubble_color_row = com.ixneren.slideshow.R.id.bubble_color_row;
    public static final int stroke_width = com.ixneren.slideshow.R.id.stroke_width;
    public static final int preview = com.ixneren.slideshow.R.id.preview;
    public static final int text_input = com.ixneren.slideshow.R.id.text_input;
    public static final int root = com.ixneren.slideshow.R.id.root;
    public static final int progress = com.ixneren.slideshow.R.id.progress;
    public static final int recycler_view = com.ixneren.slideshow.R.id.recycler_view;
    public static final int subset_spinner = com.ixneren.slideshow.R.id.subset_spinner;
    public static final int clear_search = com.ixneren.slideshow.R.id.clear_search;
    public static final int search_text = com.ixneren.slideshow.R.id.search_text;
    public static final int sample_image = com.ixneren.slideshow.R.id.sample_image;
    public static final int sample_progress = com.ixneren.slideshow.R.id.sample_progress;
  }
}
