/*
 * Shows a vertical list of GridRow objects in a RecyclerView. Each row reports an int view type;
 * the adapter returns that int and, when creating a holder, maps it back through ViewTypes to the
 * ViewType whose factory builds the holder. Binding lets the row fill the holder, then applies the
 * grid's padding and the row's margin.
 */
package com.ixneren.common.android.gallerygrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.gallery.ItemHolder;

import java.util.ArrayList;
import java.util.List;

public class ContentGridView extends RecyclerView {

    public class ContentAdapter extends Adapter<ItemHolder> {
        private List<GridRow> items = new ArrayList<>();

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewType vt = ViewTypes.getViewType(viewType);
            return vt.getFactory().create(parent);
        }

        /**
         * Copies the rows into the adapter's own list, so later changes to the caller's list don't
         * show until setItems runs again.
         */
        public void setItems(List<GridRow> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).getViewType().getType();
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            bindItem(holder, position);
        }

        public void bindItem(ItemHolder holder, int position) {
            GridRow gridRow = items.get(position);

            // set the view content
            gridRow.bindView(holder);
            // Top and bottom padding come from the ContentGridView itself, the outer instance,
            // while left and right keep the item view's own values.
            holder.itemView.setPadding(holder.itemView.getPaddingLeft(),
                    getPaddingTop(),
                    holder.itemView.getPaddingRight(),
                    getPaddingBottom()
            );
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            // The row's margin becomes only the top margin; the cast needs layout params that
            // RecyclerView created.
            layoutParams.setMargins(layoutParams.leftMargin, gridRow.getMargin(), layoutParams.rightMargin, layoutParams.bottomMargin);

            GridRow.OnRowClickListener clickListener = gridRow.getClickListener();
            if (clickListener != null) {
                // The listener is called directly on every bind, with the item view as its
                // argument.
                clickListener.onClick(holder.itemView);
            }
        }
    }
    private ContentAdapter adapter;

    public ContentGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        adapter = new ContentAdapter();
        setupLayout(context);
    }

    private void setupLayout(Context context) {
        setLayoutManager(new LinearLayoutManager(context));
        setAdapter(adapter);
    }

    public void setRow(GridRow row) {
        adapter.items.clear();
        adapter.items.add(row);
        adapter.notifyDataSetChanged();
    }

    public void setRows(List<GridRow> rows) {
        adapter.setItems(rows);
    }
}
