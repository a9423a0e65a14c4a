package app.ids;

import com.ixneren.slideshow.R;

/**
 * View ids of the share panel and its dialogs.
 */
public abstract class ViewIds {
    public static final int checkbox = R.id.checkbox;
    public static final int render_status_panel = R.id.render_status_panel;
    public static final int save_button = R.id.save_button;
    public static final int save_status_text = R.id.save_status_text;
    public static final int share_panel_container = R.id.share_panel_container;
}
