/*
 * Adds nothing to ItemHolder; NativeAdFactory creates it.
 */
package app.gallery;

import android.view.ViewGroup;

public class NativeAdHolder extends ItemHolder {
    public NativeAdHolder(ViewGroup f) {
        super(f);
    }
}
