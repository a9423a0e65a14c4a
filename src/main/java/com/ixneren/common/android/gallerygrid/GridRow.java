/*
 * Base for one row of the content grid: subclasses fill a holder in bindView, and ContentGridView
 * reads the view type, top margin and click listener while binding.
 */
package com.ixneren.common.android.gallerygrid;

import android.view.View;

import app.gallery.ItemHolder;

public abstract class GridRow {
    public abstract void bindView(ItemHolder holder);

    private ViewType viewType;
    private int margin = 0;
    private GridRow.OnRowClickListener clickListener = null;


    public GridRow(int viewType) {
        // An int not registered in ViewTypes gives a null view type here.
        this.viewType = ViewTypes.getViewType(viewType);
    }

    public int getMargin() {
        return margin;
    }

    GridRow.OnRowClickListener getClickListener() { return clickListener; }

    public ViewType getViewType() {
        return viewType;
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    public void setClickListener(GridRow.OnRowClickListener listener) {
        this.clickListener = listener;
    }

    public interface OnRowClickListener {
        void onClick(View view);
    }

}
