/*
 * Finds the icon, title and subtitle views once in an inflated item layout and keeps them so
 * BitmapItem.bindView can fill them on every bind.
 */
package app.gallery;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import res.Ids;

public class BitmapHolder extends ItemHolder {
    private ImageView image;
    private TextView title;
    private TextView subtitle;

    /**
     * Any of the three fields is null if the layout lacks that id, and the getters return them
     * unchecked.
     */
    public BitmapHolder(ViewGroup f) {
        super(f);
        image = (ImageView) f.findViewById(Ids.icon);
        title = (TextView) f.findViewById(Ids.title);
        subtitle = (TextView) f.findViewById(Ids.subtitle);
    }

    public TextView getSubtitle() {
        return subtitle;
    }

    public ImageView getImage() {
        return image;
    }

    public TextView getTitle() {
        return title;
    }
}
