// Stand-in for androidx.appcompat.widget.Toolbar (AndroidX AppCompat library): the platform
// Toolbar, with AppCompat's own OnMenuItemClickListener type (a platform listener as well).
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;

public class Toolbar extends android.widget.Toolbar {

    public interface OnMenuItemClickListener extends android.widget.Toolbar.OnMenuItemClickListener {
        @Override
        boolean onMenuItemClick(MenuItem item);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
