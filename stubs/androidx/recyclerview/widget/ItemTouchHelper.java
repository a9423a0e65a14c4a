// Stand-in for androidx.recyclerview.widget.ItemTouchHelper (AndroidX RecyclerView library).
// Swipes only (the program allows no drags): a sideways drag on an item moves it along; let go
// past half the list's width in an allowed direction, the Callback's onSwiped gets the holder and
// the direction, and the item slides back (the callback removes or keeps it).
package androidx.recyclerview.widget;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Tracks one gesture at a time: track() records the item under the down point and starts a swipe
 * after a mainly sideways move past the touch slop in an allowed direction. onTouchEvent then
 * moves that item and, on release or cancel, either reports the swipe or drops it.
 */
public class ItemTouchHelper {

    public static final int LEFT = 1 << 2;
    public static final int RIGHT = 1 << 3;

    private final Callback callback;
    private RecyclerView recyclerView;
    private RecyclerView.ViewHolder touched;
    private boolean swiping;
    private float startX;
    private float startY;

    public ItemTouchHelper(Callback callback) {
        this.callback = callback;
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        if (this.recyclerView != null) {
            this.recyclerView.touchHelper = null;
        }
        this.recyclerView = recyclerView;
        if (recyclerView != null) {
            recyclerView.touchHelper = this;
        }
    }

    boolean onInterceptTouchEvent(RecyclerView parent, MotionEvent event) {
        track(parent, event);
        return swiping;
    }

    boolean onTouchEvent(RecyclerView parent, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Already tracked by onInterceptTouchEvent; keeps the gesture when no item takes it.
            return touched != null;
        }
        if (!swiping) {
            track(parent, event);
            return swiping || touched != null;
        }
        float dx = event.getX() - startX;
        boolean allowed = (callback.swipeDirs() & direction(dx)) != 0;
        if (action == MotionEvent.ACTION_MOVE) {
            touched.itemView.setTranslationX(allowed ? dx : 0);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            RecyclerView.ViewHolder holder = touched;
            touched = null;
            swiping = false;
            // The library slides a swiped item off screen and leaves it there, and it also counts
            // a fast fling short of the threshold. This stub puts the item back at once and goes
            // by distance alone.
            holder.itemView.setTranslationX(0);
            if (action == MotionEvent.ACTION_UP && allowed && Math.abs(dx) >= parent.getWidth() * 0.5f
                    && holder.getAdapterPosition() >= 0) {
                callback.onSwiped(holder, direction(dx));
            }
        }
        return true;
    }

    private void track(RecyclerView parent, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                touched = holderAt(parent, startX, startY);
                swiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - startX;
                float dy = event.getY() - startY;
                int slop = ViewConfiguration.get(parent.getContext()).getScaledTouchSlop();
                if (touched != null && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy)
                        && (callback.swipeDirs() & direction(dx)) != 0) {
                    swiping = true;
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touched = null;
                swiping = false;
                break;
            default:
                break;
        }
    }

    private static int direction(float dx) {
        return dx > 0 ? RIGHT : LEFT;
    }

    private static RecyclerView.ViewHolder holderAt(RecyclerView parent, float x, float y) {
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            View child = parent.getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                return ((RecyclerView.LayoutParams) child.getLayoutParams()).viewHolder;
            }
        }
        return null;
    }

    public abstract static class Callback {
        public abstract boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                RecyclerView.ViewHolder target);

        public abstract void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);

        int swipeDirs() {
            return 0;
        }
    }

    public abstract static class SimpleCallback extends Callback {
        private final int swipeDirs;

        /** dragDirs: the program passes 0, and drags are not carried out here. */
        public SimpleCallback(int dragDirs, int swipeDirs) {
            this.swipeDirs = swipeDirs;
        }

        @Override
        int swipeDirs() {
            return swipeDirs;
        }
    }
}
