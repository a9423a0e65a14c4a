/*
 * Inflates the empty item layout and wraps it in a plain ItemHolder, without looking up any child
 * views.
 */
package app.gallery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import res.Layouts;

public class EmptyFactory extends ItemFactory {
    @Override
    public ItemHolder createHolder(ViewGroup container) {
        View view = LayoutInflater.from(container.getContext()).inflate(Layouts.emptyItem, container, false);

        return new ItemHolder((ViewGroup) view);
    }
}
