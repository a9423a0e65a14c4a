// Stand-in for androidx.recyclerview.widget.DividerItemDecoration (AndroidX RecyclerView library).
// Draws the theme's android:listDivider below each item of a vertical list and leaves room for it.
package androidx.recyclerview.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final int orientation;

    public DividerItemDecoration(Context context, int orientation) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        this.orientation = orientation;
    }

    private boolean draws() {
        // Only vertical lists exist in this program.
        return divider != null && orientation == LinearLayout.VERTICAL;
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent) {
        if (!draws()) {
            return;
        }
        // Uses the padding even when clipToPadding is false, where the library then spans the full
        // width.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            int bottom = child.getBottom() + lp.bottomMargin + lp.decorInsets.bottom + Math.round(child.getTranslationY());
            divider.setBounds(left, bottom - height(), right, bottom);
            divider.draw(canvas);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent) {
        // A horizontal orientation gets no room, where the library reserves space at each item's
        // right edge.
        outRect.set(0, 0, 0, draws() ? height() : 0);
    }

    private int height() {
        return Math.max(0, divider.getIntrinsicHeight());
    }
}
