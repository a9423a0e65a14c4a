/*
 * Adds nothing to ItemHolder; MinHeightItem casts its holder to this type.
 */
package app.gallery;

import android.view.ViewGroup;

public class ContainerHolder extends ItemHolder {
    public ContainerHolder(ViewGroup f) {
        super(f);
    }
}
