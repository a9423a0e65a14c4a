/*
 * Stores the owner on a view as a tag, under the id that ViewTagIds defines.
 */
package app.savedstate;

import android.view.View;

public abstract class SavedStateViewKt {

    public static void setRestarterTag(View view, Owner owner) {
        view.setTag(ViewTagIds.restarterTagId, owner);
    }
}
