// Stand-in for androidx.appcompat.app.AppCompatActivity (AndroidX AppCompat library): a
// FragmentActivity whose support action bar is the platform one, or a Toolbar set with
// setSupportActionBar (the theme must then have no window action bar, as with AppCompat).
package androidx.appcompat.app;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {

    /** The action bar of the window or of the Toolbar set, or null when there is none. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }
}
