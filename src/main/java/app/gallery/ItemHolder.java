package app.gallery;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holder of one content grid row: its container view and the width a row may fill.
 */
public class ItemHolder extends RecyclerView.ViewHolder {
    /** The row's view, as the container that rows fill. */
    public final ViewGroup itemView;
    private int width;

    public ItemHolder(ViewGroup itemView) {
        super(itemView);
        this.itemView = itemView;
    }

    public ViewGroup getContainer() {
        return itemView;
    }

    /**
     * Width of the grid inside its side padding, set when the holder is created.
     */
    public int getWidth() {
        return width;
    }

    void setWidth(int width) {
        this.width = width;
    }
}
