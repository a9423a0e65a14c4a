// Stand-in for androidx.activity.ComponentActivity (AndroidX Activity library): the base of
// FragmentActivity and AppCompatActivity; the platform Activity does the work.
package androidx.activity;

import android.app.Activity;

public class ComponentActivity extends Activity {
}
