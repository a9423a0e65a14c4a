/*
 * A grid row that shows one bitmap with a title and subtitle. Its bindView fills a BitmapHolder's
 * views and makes the root view clickable only while a listener is set.
 */
package app.gallery;

import android.graphics.Bitmap;
import android.view.View;

import com.ixneren.common.android.gallerygrid.GridRow;

public class BitmapItem extends GridRow implements View.OnClickListener {
    private Bitmap bitmap;
    private String primaryText;
    private String secondaryText;

    private View.OnClickListener clickListener = null;

    public BitmapItem(Bitmap bitmap, String primaryText, String secondaryText) {
        super(5);
        this.bitmap = bitmap;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
    }

    @Override
    public void bindView(ItemHolder holder) {
        // Throws ClassCastException if this row is ever bound to a holder that is not a
        // BitmapHolder.
        BitmapHolder h = (BitmapHolder) holder;
        h.getImage().setImageBitmap(bitmap);
        h.getTitle().setText(primaryText);
        h.getSubtitle().setText(secondaryText);

        // Both branches set clickability and the listener, so state that an earlier bind left on
        // itemView is always replaced.
        if (clickListener == null) {
            h.itemView.setClickable(false);
            h.itemView.setOnClickListener(null);
        } else {
            h.itemView.setClickable(true);
            h.itemView.setOnClickListener(this);
        }

    }

    /**
     * Only stored; it takes effect at the next bindView, and a view that is already bound keeps
     * its old click state.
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
