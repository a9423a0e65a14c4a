/*
 * Inflates the bitmap item layout and wraps it in a BitmapHolder.
 */
package app.gallery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import res.Layouts;

public class BitmapItemFactory extends ItemFactory {
    @Override
    public ItemHolder createHolder(ViewGroup container) {
        // With attachToRoot false, the container supplies layout params but does not receive the
        // view.
        View view = LayoutInflater.from(container.getContext()).inflate(Layouts.bitmapItem, container, false);

        return new BitmapHolder((ViewGroup) view);
    }
}
