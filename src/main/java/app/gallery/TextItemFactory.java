/*
 * Inflates the text item layout into a TextHolder for TextItem to fill.
 */
package app.gallery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import res.Layouts;

public class TextItemFactory extends ItemFactory {
    @Override
    public ItemHolder createHolder(ViewGroup container) {
        View view = LayoutInflater.from(container.getContext()).inflate(Layouts.textItem, container, false);

        return new TextHolder((ViewGroup) view);
    }
}
