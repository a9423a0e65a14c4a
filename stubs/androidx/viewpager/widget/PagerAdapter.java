// Stand-in for androidx.viewpager.widget.PagerAdapter (AndroidX ViewPager library).
// Supplies the pages of a ViewPager; notifyDataSetChanged makes the pager ask getItemPosition for
// each page it holds and rebuild the ones that report POSITION_NONE.
package androidx.viewpager.widget;

import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {

    public static final int POSITION_UNCHANGED = -1;
    public static final int POSITION_NONE = -2;

    ViewPager viewPager;

    public abstract int getCount();

    public Object instantiateItem(ViewGroup container, int position) {
        throw new UnsupportedOperationException("Required method instantiateItem was not overridden");
    }

    public void destroyItem(ViewGroup container, int position, Object object) {
        throw new UnsupportedOperationException("Required method destroyItem was not overridden");
    }

    public abstract boolean isViewFromObject(View view, Object object);

    public int getItemPosition(Object object) {
        return POSITION_UNCHANGED;
    }

    public void notifyDataSetChanged() {
        if (viewPager != null) {
            viewPager.dataSetChanged();
        }
    }
}
