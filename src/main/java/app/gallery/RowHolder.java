/*
 * Adds nothing to ItemHolder; ImageRowItem fills its container with cells.
 */
package app.gallery;

import android.view.ViewGroup;

public class RowHolder extends ItemHolder {
    public RowHolder(ViewGroup f) {
        super(f);
    }
}
