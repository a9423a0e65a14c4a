// Stand-in for androidx.recyclerview.widget.RecyclerView (AndroidX RecyclerView library, an AAR that
// javac cannot use). Only the members this program calls. It really creates and binds the items
// that fall into view through the Adapter and lays them out in rows for its LinearLayoutManager or
// GridLayoutManager (vertical only, as all callers use). No recycling: each position keeps its own
// holder, and a holder is bound again after notifyDataSetChanged. Smooth scrolls jump at once;
// there is no touch scrolling, only the swipes of an attached ItemTouchHelper.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Adapter notifications reach this view through the adapter's recyclerView field, which setAdapter
 * sets. onMeasure and onLayout each call syncCount first, then startPass, which empties the
 * row-height cache so each row is measured at most once per pass.
 */
public class RecyclerView extends ViewGroup {

    public static final int NO_POSITION = -1;

    private Adapter adapter;
    private LayoutManager layout;
    /** One entry per adapter position; null until the position first comes into view. */
    private final List<ViewHolder> holders = new ArrayList<>();
    private final List<ItemDecoration> decorations = new ArrayList<>();
    ItemTouchHelper touchHelper;

    /** First position of the top row and that row's top, relative to the top padding. */
    private int anchorPos;
    private int anchorOffset;
    /** Row to align with the bottom on the next layout, or -1. */
    private int pendingEndRow = -1;
    /** Rows shown by the last layout: -1 when none. */
    private int firstRow = -1;
    private int lastRow = -1;
    private int firstRowTop;
    private int lastRowBottom;
    private int shownHeight;
    private int[] rowHeights = new int[0];

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHasFixedSize(boolean hasFixedSize) {
        // Only a speed hint in the library; every change is laid out here anyway.
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        if (layout != null) {
            layout.recyclerView = null;
        }
        layout = layoutManager;
        if (layoutManager != null) {
            // The library throws IllegalArgumentException when this manager is already attached to
            // another RecyclerView; this stub takes it over without a check.
            layoutManager.recyclerView = this;
        }
        resetScroll();
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return layout;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        for (ViewHolder holder : holders) {
            discard(holder);
        }
        holders.clear();
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        resetScroll();
        requestLayout();
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        setWillNotDraw(false);
        requestLayout();
    }

    /** Scrolls the least needed to show the position whole (nothing when it already is). */
    public void scrollToPosition(int position) {
        scrollToPosition(position, false);
    }

    void scrollToPosition(int position, boolean alignStart) {
        if (layout == null || adapter == null || position < 0 || position >= adapter.getItemCount()) {
            return;
        }
        int span = layout.spanCount();
        int row = position / span;
        if (alignStart || firstRow < 0 || row < firstRow || (row == firstRow && firstRowTop < 0)) {
            anchorPos = row * span;
            anchorOffset = 0;
            pendingEndRow = -1;
        } else if (row > lastRow || (row == lastRow && lastRowBottom > shownHeight)) {
            pendingEndRow = row;
        } else {
            return;
        }
        requestLayout();
    }

    private void resetScroll() {
        anchorPos = 0;
        anchorOffset = 0;
        pendingEndRow = -1;
        firstRow = -1;
    }

    // ---- adapter changes

    void onDataSetChanged() {
        syncCount();
        for (ViewHolder holder : holders) {
            if (holder != null) {
                holder.bound = false;
            }
        }
        requestLayout();
    }

    void onItemInserted(int position) {
        if (position < 0 || position > holders.size()) {
            onDataSetChanged();
            return;
        }
        holders.add(position, null);
        if (firstRow >= 0 && position <= anchorPos && anchorPos + 1 < holders.size()) {
            // The shown items stay in place, as in the library.
            anchorPos++;
        }
        renumber();
        requestLayout();
    }

    void onItemRemoved(int position) {
        if (position < 0 || position >= holders.size()) {
            onDataSetChanged();
            return;
        }
        discard(holders.remove(position));
        if (position < anchorPos) {
            anchorPos--;
        }
        renumber();
        requestLayout();
    }

    private void renumber() {
        for (int i = 0; i < holders.size(); i++) {
            if (holders.get(i) != null) {
                holders.get(i).position = i;
            }
        }
    }

    /** Brings the holder list to the adapter's count (the library also asks for it on each layout). */
    private void syncCount() {
        int count = adapter == null ? 0 : adapter.getItemCount();
        while (holders.size() > count) {
            discard(holders.remove(holders.size() - 1));
        }
        while (holders.size() < count) {
            holders.add(null);
        }
    }

    private void discard(ViewHolder holder) {
        if (holder == null) {
            return;
        }
        holder.position = NO_POSITION;
        if (holder.itemView.getParent() == this) {
            removeViewInLayout(holder.itemView);
        }
    }

    // ---- creating, binding and measuring items

    @SuppressWarnings("unchecked")
    private ViewHolder holderFor(int position) {
        ViewHolder holder = holders.get(position);
        int type = adapter.getItemViewType(position);
        if (holder == null || holder.itemViewType != type) {
            discard(holder);
            holder = adapter.onCreateViewHolder(this, type);
            holder.itemViewType = type;
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            if (lp == null) {
                lp = generateDefaultLayoutParams();
            } else if (!checkLayoutParams(lp)) {
                lp = generateLayoutParams(lp);
            }
            ((LayoutParams) lp).viewHolder = holder;
            holder.itemView.setLayoutParams(lp);
            holders.set(position, holder);
        }
        if (!holder.bound) {
            holder.position = position;
            holder.bound = true;
            adapter.onBindViewHolder(holder, position);
        }
        return holder;
    }

    /** Binds and measures the row's items if needed; returns its height with margins and insets. */
    private int rowHeight(int row, int innerWidth, int innerHeight) {
        if (row < rowHeights.length && rowHeights[row] >= 0) {
            return rowHeights[row];
        }
        int span = layout.spanCount();
        int columnWidth = Math.max(0, innerWidth / span);
        int height = 0;
        Rect offsets = new Rect();
        for (int pos = row * span; pos < Math.min(row * span + span, holders.size()); pos++) {
            View view = holderFor(pos).itemView;
            LayoutParams lp = (LayoutParams) view.getLayoutParams();
            Rect insets = lp.decorInsets;
            insets.setEmpty();
            for (ItemDecoration decoration : decorations) {
                offsets.setEmpty();
                decoration.getItemOffsets(offsets, view, this);
                insets.left += offsets.left;
                insets.top += offsets.top;
                insets.right += offsets.right;
                insets.bottom += offsets.bottom;
            }
            int vertical = lp.topMargin + lp.bottomMargin + insets.top + insets.bottom;
            int widthSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY),
                    lp.leftMargin + lp.rightMargin + insets.left + insets.right, lp.width);
            int heightSpec;
            if (lp.height >= 0) {
                heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
            } else if (lp.height == LayoutParams.MATCH_PARENT && innerHeight >= 0) {
                heightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, innerHeight - vertical), MeasureSpec.EXACTLY);
            } else {
                heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            }
            view.measure(widthSpec, heightSpec);
            height = Math.max(height, view.getMeasuredHeight() + vertical);
        }
        if (row < rowHeights.length) {
            rowHeights[row] = height;
        }
        return height;
    }

    private void startPass(int rows) {
        rowHeights = new int[rows];
        Arrays.fill(rowHeights, -1);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED
                ? getPaddingLeft() + getPaddingRight() : MeasureSpec.getSize(widthSpec);
        int mode = MeasureSpec.getMode(heightSpec);
        int size = MeasureSpec.getSize(heightSpec);
        int padding = getPaddingTop() + getPaddingBottom();
        int height;
        if (mode == MeasureSpec.EXACTLY) {
            height = size;
        } else if (layout == null || adapter == null) {
            height = mode == MeasureSpec.AT_MOST ? Math.min(size, padding) : padding;
        } else {
            // Wraps its rows, up to the most it may take.
            syncCount();
            int span = layout.spanCount();
            int rows = (holders.size() + span - 1) / span;
            int limit = mode == MeasureSpec.AT_MOST ? size - padding : Integer.MAX_VALUE;
            int innerWidth = width - getPaddingLeft() - getPaddingRight();
            startPass(rows);
            int content = 0;
            for (int row = 0; row < rows && content < limit; row++) {
                content += rowHeight(row, innerWidth, -1);
            }
            height = padding + Math.min(content, limit);
        }
        setMeasuredDimension(width, Math.max(height, getSuggestedMinimumHeight()));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (layout == null || adapter == null) {
            removeAllViewsInLayout();
            firstRow = -1;
            return;
        }
        syncCount();
        int span = layout.spanCount();
        int rows = (holders.size() + span - 1) / span;
        int innerWidth = r - l - getPaddingLeft() - getPaddingRight();
        int innerHeight = b - t - getPaddingTop() - getPaddingBottom();
        startPass(rows);
        List<View> shown = new ArrayList<>();
        if (rows > 0 && innerHeight > 0) {
            int row = Math.min(anchorPos / span, rows - 1);
            int top = anchorOffset;
            if (pendingEndRow >= 0) {
                row = Math.min(pendingEndRow, rows - 1);
                top = innerHeight - rowHeight(row, innerWidth, innerHeight);
                while (top > 0 && row > 0) {
                    row--;
                    top -= rowHeight(row, innerWidth, innerHeight);
                }
                pendingEndRow = -1;
            }
            // No empty space below the last row while rows above are hidden.
            int bottom = top;
            for (int i = row; i < rows && bottom < innerHeight; i++) {
                bottom += rowHeight(i, innerWidth, innerHeight);
            }
            if (bottom < innerHeight) {
                top += innerHeight - bottom;
                while (top > 0 && row > 0) {
                    row--;
                    top -= rowHeight(row, innerWidth, innerHeight);
                }
            }
            top = Math.min(top, 0);
            anchorPos = row * span;
            anchorOffset = top;
            firstRow = row;
            firstRowTop = top;
            int columnWidth = innerWidth / span;
            int y = top;
            while (row < rows && y < innerHeight) {
                int height = rowHeight(row, innerWidth, innerHeight);
                for (int pos = row * span; pos < Math.min(row * span + span, holders.size()); pos++) {
                    View view = holders.get(pos).itemView;
                    LayoutParams lp = (LayoutParams) view.getLayoutParams();
                    int left = getPaddingLeft() + (pos - row * span) * columnWidth + lp.leftMargin + lp.decorInsets.left;
                    int childTop = getPaddingTop() + y + lp.topMargin + lp.decorInsets.top;
                    if (view.getParent() != this) {
                        addViewInLayout(view, -1, lp, true);
                    }
                    view.layout(left, childTop, left + view.getMeasuredWidth(), childTop + view.getMeasuredHeight());
                    shown.add(view);
                }
                y += height;
                row++;
            }
            lastRow = row - 1;
            lastRowBottom = y;
            shownHeight = innerHeight;
        } else {
            firstRow = -1;
        }
        for (int i = getChildCount() - 1; i >= 0; i--) {
            if (!shown.contains(getChildAt(i))) {
                removeViewInLayout(getChildAt(i));
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (ItemDecoration decoration : decorations) {
            decoration.onDraw(canvas, this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return touchHelper != null && touchHelper.onInterceptTouchEvent(this, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchHelper != null && touchHelper.onTouchEvent(this, event);
    }

    // ---- layout params

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return lp instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) lp) : new LayoutParams(lp);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams lp) {
        return lp instanceof LayoutParams;
    }

    // ---- nested types

    public abstract static class Adapter<VH extends ViewHolder> {
        /**
         * This stub serves one view at a time: a second view's setAdapter takes over the
         * notifications, and an earlier view's setAdapter(other) clears the field even when
         * another view holds it. The library registers one observer per attached view.
         */
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return -1; // NO_ID
        }

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.onDataSetChanged();
            }
        }

        public final void notifyItemInserted(int position) {
            if (recyclerView != null) {
                recyclerView.onItemInserted(position);
            }
        }

        public final void notifyItemRemoved(int position) {
            if (recyclerView != null) {
                recyclerView.onItemRemoved(position);
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;
        int itemViewType;
        boolean bound;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        /** The holder's position in the adapter, or -1 once its item was removed. */
        public final int getAdapterPosition() {
            // renumber and discard update this at once, and it keeps its old value after
            // notifyDataSetChanged. The library gives NO_POSITION for such invalidated holders
            // until the next layout.
            return position;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        int spanCount() {
            return 1;
        }

        public void startSmoothScroll(SmoothScroller smoothScroller) {
            if (recyclerView != null) {
                recyclerView.scrollToPosition(smoothScroller.getTargetPosition(),
                        smoothScroller.snapPreference() == LinearSmoothScroller.SNAP_TO_START);
            }
        }
    }

    public abstract static class SmoothScroller {
        private int targetPosition = -1;

        public void setTargetPosition(int targetPosition) {
            this.targetPosition = targetPosition;
        }

        int getTargetPosition() {
            return targetPosition;
        }

        int snapPreference() {
            return 0; // SNAP_TO_ANY
        }
    }

    public static class LayoutParams extends MarginLayoutParams {
        final Rect decorInsets = new Rect();
        ViewHolder viewHolder;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    public abstract static class ItemDecoration {
        public void onDraw(Canvas canvas, RecyclerView parent) {
        }

        public void getItemOffsets(Rect outRect, View view, RecyclerView parent) {
            outRect.set(0, 0, 0, 0);
        }
    }
}
