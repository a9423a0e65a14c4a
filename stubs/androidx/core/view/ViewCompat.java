// Stand-in for androidx.core.view.ViewCompat (AndroidX Core library): hands on to View.
package androidx.core.view;

import android.view.View;

public class ViewCompat {

    protected ViewCompat() {
    }

    public static void setOnApplyWindowInsetsListener(View v, OnApplyWindowInsetsListener listener) {
        v.setOnApplyWindowInsetsListener(listener == null ? null
                : (view, insets) -> listener.onApplyWindowInsets(view, new WindowInsetsCompat(insets)).toWindowInsets());
    }
}
