/*
 * Finds the text view and divider once, so TextItem can set the text and show or hide the divider
 * on each bind.
 */
package app.gallery;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import res.Ids;

public class TextHolder extends ItemHolder {
    private TextView textView;
    private View divider;

    public TextHolder(ViewGroup f) {
        super(f);
        textView = (TextView) f.findViewById(Ids.text);
        divider = f.findViewById(Ids.divider);
    }

    public View getDivider() {
        return divider;
    }

    public TextView getTextView() {
        return textView;
    }
}
