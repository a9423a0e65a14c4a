package app.gallery;

import android.content.Context;
import android.view.ViewGroup;

import com.ixneren.common.android.DensityUtils;

/**
 * Creates the holders of one content grid view type.
 */
public abstract class ItemFactory {

    public abstract ItemHolder createHolder(ViewGroup container);

    /**
     * Creates a holder for the grid container and records the width its rows may fill.
     */
    public ItemHolder create(ViewGroup container) {
        ItemHolder holder = createHolder(container);
        holder.setWidth(Math.max(0, container.getWidth() - 2 * getSidePadding(container.getContext())));
        return holder;
    }

    /**
     * Space kept free at each side of a row.
     */
    public static int getSidePadding(Context context) {
        return Math.round(DensityUtils.dpToPx(context, 8));
    }
}
