package app.savedstate;

/**
 * View tag id under which {@link SavedStateViewKt} stores the owner of a view.
 */
public abstract class ViewTagIds {

    /**
     * Key under which setRestarterTag stores the owner with View.setTag(int, Object).
     */
    public static final int restarterTagId = 2131297418;
}
