// Stand-in for androidx.recyclerview.widget.LinearLayoutManager (AndroidX RecyclerView library).
// A vertical list, one item a row; RecyclerView does the layout.
package androidx.recyclerview.widget;

import android.content.Context;
import android.widget.LinearLayout;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    public int getOrientation() {
        return LinearLayout.VERTICAL;
    }
}
