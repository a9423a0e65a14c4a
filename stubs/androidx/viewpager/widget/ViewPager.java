// Stand-in for androidx.viewpager.widget.ViewPager (AndroidX ViewPager library).
// Shows the adapter's current page full size and keeps the pages next to it instantiated, as the
// library does (one on each side). setCurrentItem switches at once (no animation) and tells the
// OnPageChangeListeners; there is no swiping between pages. As in the library, pages are first
// made at the first layout.
package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ViewPager extends ViewGroup {

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private static final class ItemInfo {
        Object object;
        int position;
    }

    private PagerAdapter adapter;
    private int currentItem;
    private boolean firstLayout = true;
    private boolean inLayout;
    private final List<ItemInfo> items = new ArrayList<>();
    private final List<OnPageChangeListener> listeners = new ArrayList<>();
    private OnPageChangeListener listener;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(PagerAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.viewPager = null;
            for (ItemInfo info : items) {
                this.adapter.destroyItem(this, info.position, info.object);
            }
            items.clear();
            currentItem = 0;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.viewPager = this;
            if (!firstLayout) {
                populate();
            }
        }
        requestLayout();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, !firstLayout);
    }

    /** smoothScroll is ignored: the page changes at once. */
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (adapter == null || adapter.getCount() <= 0) {
            return;
        }
        if (item == currentItem && !items.isEmpty()) {
            return;
        }
        select(item);
    }

    private void select(int item) {
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        boolean changed = item != currentItem;
        currentItem = item;
        if (!firstLayout) {
            populate();
        }
        if (changed) {
            for (OnPageChangeListener l : allListeners()) {
                l.onPageSelected(item);
            }
        }
        if (!firstLayout) {
            for (OnPageChangeListener l : allListeners()) {
                l.onPageScrolled(item, 0f, 0);
            }
        }
        requestLayout();
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.listener = listener;
    }

    /**
     * The listener from setOnPageChangeListener is called after those added with
     * addOnPageChangeListener, whereas the library calls it before them.
     */
    private List<OnPageChangeListener> allListeners() {
        List<OnPageChangeListener> all = new ArrayList<>(listeners);
        if (listener != null) {
            all.add(listener);
        }
        return all;
    }

    void dataSetChanged() {
        int count = adapter.getCount();
        int newCurrent = currentItem;
        for (Iterator<ItemInfo> it = items.iterator(); it.hasNext(); ) {
            ItemInfo info = it.next();
            int position = adapter.getItemPosition(info.object);
            if (position == PagerAdapter.POSITION_UNCHANGED) {
                continue;
            }
            if (position == PagerAdapter.POSITION_NONE) {
                it.remove();
                adapter.destroyItem(this, info.position, info.object);
                continue;
            }
            if (info.position == currentItem) {
                newCurrent = position;
            }
            info.position = position;
        }
        newCurrent = Math.max(0, Math.min(newCurrent, count - 1));
        if (count > 0 && newCurrent != currentItem) {
            select(newCurrent);
        } else {
            if (!firstLayout) {
                populate();
            }
            requestLayout();
        }
    }

    /** Makes the current page and its neighbours, and drops the others. */
    private void populate() {
        if (adapter == null) {
            return;
        }
        // Unlike the library, this never calls the adapter's startUpdate, setPrimaryItem or
        // finishUpdate. It also always keeps exactly one page on each side, where the library's
        // setOffscreenPageLimit can widen that.
        int count = adapter.getCount();
        int first = Math.max(0, currentItem - 1);
        int last = Math.min(count - 1, currentItem + 1);
        for (Iterator<ItemInfo> it = items.iterator(); it.hasNext(); ) {
            ItemInfo info = it.next();
            if (info.position < first || info.position > last) {
                it.remove();
                adapter.destroyItem(this, info.position, info.object);
            }
        }
        for (int position = first; position <= last; position++) {
            if (infoFor(position) == null) {
                ItemInfo info = new ItemInfo();
                info.position = position;
                info.object = adapter.instantiateItem(this, position);
                items.add(info);
            }
        }
    }

    private ItemInfo infoFor(int position) {
        for (ItemInfo info : items) {
            if (info.position == position) {
                return info;
            }
        }
        return null;
    }

    private ItemInfo infoForChild(View child) {
        for (ItemInfo info : items) {
            if (adapter.isViewFromObject(child, info.object)) {
                return info;
            }
        }
        return null;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (inLayout) {
            addViewInLayout(child, index, params);
        } else {
            super.addView(child, index, params);
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(getDefaultSize(0, widthSpec), getDefaultSize(0, heightSpec));
        inLayout = true;
        populate();
        inLayout = false;
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Pages are placed by shifting each child whole widths from the current page, so the
        // pager's own scroll position stays 0. The library instead keeps pages at fixed offsets
        // and scrolls the pager.
        int width = r - l - getPaddingLeft() - getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ItemInfo info = adapter == null ? null : infoForChild(child);
            if (info == null) {
                continue;
            }
            // Pages beside the current one lie outside the pager and are clipped.
            int left = getPaddingLeft() + (info.position - currentItem) * width;
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }
        firstLayout = false;
    }
}
