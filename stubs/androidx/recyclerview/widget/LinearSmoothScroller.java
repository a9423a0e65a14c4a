// Stand-in for androidx.recyclerview.widget.LinearSmoothScroller (AndroidX RecyclerView library).
// The scroll jumps to the target at once: SNAP_TO_START puts it at the top, anything else scrolls
// the least that shows it.
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearSmoothScroller extends RecyclerView.SmoothScroller {

    public static final int SNAP_TO_START = -1;

    public LinearSmoothScroller(Context context) {
    }

    protected int getVerticalSnapPreference() {
        return 0; // SNAP_TO_ANY
    }

    @Override
    int snapPreference() {
        return getVerticalSnapPreference();
    }
}
