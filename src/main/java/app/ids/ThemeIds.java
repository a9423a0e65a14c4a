/*
 * Holds one literal theme ID and one taken from the generated R.style class.
 */
package app.ids;

import com.ixneren.slideshow.R;

/**
 * Theme resource ID.
 */
public abstract class ThemeIds {

    public static final int theme = 2131886426;

    public static final int restriction_dialog_theme = R.style.restriction_dialog_theme;
}
