package app.ids;

/**
 * Theme resource ID.
 */
public abstract class ThemeIds {

    /**
     * Unlike the other ID classes, this name does not carry its hexadecimal value.
     */
    public static final int theme = 2131886426;
}
