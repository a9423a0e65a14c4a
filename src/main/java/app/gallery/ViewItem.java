/*
 * A grid row whose content is either a layout resource inflated on every bind or one supplied
 * ViewGroup moved into the holder's container. Each bind empties the container first and then
 * applies the stored click and touch listeners to the root view.
 */
package app.gallery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixneren.common.android.gallerygrid.GridRow;

public class ViewItem extends GridRow {

    private enum ContentType {
        RESOURCE,
        VIEWGROUP
    }

    private int layoutResId;
    private ViewGroup customView;
    /**
     * Set by whichever constructor is used, and never changed afterwards.
     */
    private ContentType contentType;
    private View.OnClickListener clickListener;
    private View.OnTouchListener touchListener;

    public ViewItem(int layoutResId) {
        super(4);
        this.layoutResId = layoutResId;
        contentType = ContentType.RESOURCE;
    }

    public ViewItem(ViewGroup customView) {
        super(4);
        this.customView = customView;
        contentType = ContentType.VIEWGROUP;
    }

    @Override
    public void bindView(ItemHolder holder) {
        ViewGroupHolder h = (ViewGroupHolder) holder;
        ViewGroup container = h.getContainer();
        // Without this, content from the previous bind would pile up in the container.
        container.removeAllViews();
        if (contentType == ContentType.RESOURCE) {
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            // Passing the container as root attaches the inflated views to it directly.
            inflater.inflate(layoutResId, container);
        } else {
            // remove it from it's parent (if exists)
            ViewGroup p = (ViewGroup) customView.getParent();
            // A view can have only one parent, and addView throws IllegalStateException while it
            // has one, so the custom view is first detached from wherever it was, including
            // another holder's container.
            if (p!=null) {
                p.removeView(customView);
            }
            container.addView(customView);
        }

        // A null click listener leaves the root not clickable and clears any earlier listener.
        h.itemView.setClickable(clickListener!=null);
        h.itemView.setOnClickListener(clickListener);
        h.itemView.setOnTouchListener(touchListener);
    }

    /**
     * Only stored; it is applied at the next bindView.
     */
    public void setOnClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }
}
