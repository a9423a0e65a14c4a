/*
 * Inflates the image row layout into a RowHolder, the type ImageRowItem.bindView casts to.
 */
package app.gallery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import res.Layouts;

public class RowFactory extends ItemFactory {
    @Override
    public ItemHolder createHolder(ViewGroup container) {
        View view = LayoutInflater.from(container.getContext()).inflate(Layouts.imageRow, container, false);

        return new RowHolder((ViewGroup) view);
    }
}
