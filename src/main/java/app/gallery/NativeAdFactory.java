/*
 * Inflates the native ad item layout into a NativeAdHolder; NativeAdItem registers this factory
 * under view type 7.
 */
package app.gallery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import adsres.AdLayouts;

public class NativeAdFactory extends ItemFactory {
    @Override
    public ItemHolder createHolder(ViewGroup container) {
        View view = LayoutInflater.from(container.getContext()).inflate(AdLayouts.nativeAdItem, container, false);

        return new NativeAdHolder((ViewGroup) view);
    }
}
