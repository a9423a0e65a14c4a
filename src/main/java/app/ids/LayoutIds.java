package app.ids;

import com.ixneren.slideshow.R;

/**
 * Layouts of the share panel and its dialogs.
 */
public abstract class LayoutIds {
    public static final int dialog_message_checkbox = R.layout.dialog_message_checkbox;
    public static final int share_save_header = R.layout.share_save_header;
}
