/*
 * A grid row with no content of its own. It only sets whether the holder's root view is clickable
 * and sends clicks to an optional listener.
 */
package app.gallery;

import android.view.View;

import com.ixneren.common.android.gallerygrid.GridRow;

public class ClickableItem extends GridRow implements View.OnClickListener {

    private View.OnClickListener clickListener = null;

    public ClickableItem() {
        super(8);
    }


    @Override
    public void bindView(ItemHolder holder) {

        // Both branches set state explicitly, so whatever an earlier bind left on itemView is
        // overwritten.
        if (clickListener == null) {
            holder.itemView.setClickable(false);
            holder.itemView.setOnClickListener(null);
        } else {
            holder.itemView.setClickable(true);
            holder.itemView.setOnClickListener(this);
        }

    }

    /**
     * Only stored; it is applied at the next bindView.
     */
    public void setOnClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * bindView registers this handler only while clickListener is non-null.
     */
    @Override
    public void onClick(View view) {
        clickListener.onClick(view);
    }
}
