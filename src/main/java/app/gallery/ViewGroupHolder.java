/*
 * Adds nothing to ItemHolder; ViewItem.bindView casts to it and fills its container.
 */
package app.gallery;

import android.view.ViewGroup;

public class ViewGroupHolder extends ItemHolder {
    public ViewGroupHolder(ViewGroup f) {
        super(f);
    }
}
