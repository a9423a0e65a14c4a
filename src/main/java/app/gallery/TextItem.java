/*
 * A grid row showing one line of text with an optional trailing divider; it is clickable only
 * while a listener is set. bindView also keeps the bound root view so that updateVisibility can
 * show or hide it according to the clickable flag.
 */
package app.gallery;

import android.view.View;
import android.widget.TextView;

import com.ixneren.common.android.gallerygrid.GridRow;

public class TextItem extends GridRow implements View.OnClickListener {
    private String text;
    private boolean showTrailing;

    private View.OnClickListener clickListener = null;
    /**
     * The root view from the last bind. It is null until bindView runs, so updateVisibility must
     * only run after a bind.
     */
    private View itemView;
    private boolean clickable = true;

    public TextItem(String text, boolean showTrailing) {
        super(0);
        this.text = text;
        this.showTrailing=showTrailing;
    }

    private void updateVisibility() {
        if (clickable) {
            itemView.setVisibility(View.VISIBLE);
        } else {
            itemView.setVisibility(View.GONE);
        }
    }



    @Override
    public void bindView(ItemHolder holder) {
        TextHolder h = (TextHolder) holder;
        TextView tv = h.getTextView();
        tv.setText(text);
        // Set on every bind, so a holder used earlier for another item does not keep that item's
        // divider state.
        h.getDivider().setVisibility(showTrailing ? View.VISIBLE : View.GONE);

        // Both branches set state explicitly, so anything left from an earlier bind is replaced.
        if (clickListener == null) {
            h.itemView.setClickable(false);
            h.itemView.setOnClickListener(null);
        } else {
            h.itemView.setClickable(true);
            h.itemView.setOnClickListener(this);
        }

        this.itemView = h.itemView;
        updateVisibility();
    }

    public void setOnClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * bindView registers this handler only while clickListener is non-null.
     */
    @Override
    public void onClick(View view) {
        if (clickListener != null) {
            clickListener.onClick(view);
        }
    }
}
