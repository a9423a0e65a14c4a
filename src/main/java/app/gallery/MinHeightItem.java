/*
 * A grid row that binds to a ContainerHolder and only sets the minimum height of its root view.
 */
package app.gallery;

import com.ixneren.common.android.gallerygrid.GridRow;

public class MinHeightItem extends GridRow {
    private int minHeight;

    public MinHeightItem(int minHeight) {
        super(3);
        this.minHeight = minHeight;
    }

    @Override
    public void bindView(ItemHolder holder) {
        ContainerHolder h = (ContainerHolder) holder;
        h.itemView.setMinimumHeight(minHeight);
    }
}
