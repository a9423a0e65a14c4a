// Stand-in for FirebaseUI Auth's HelperActivity (moved here as ui.HelperActivity): the base of
// the sign-in screens, a plain Activity. Sign-in is a service this build does not rebuild.
package ui;

import android.app.Activity;

public class HelperActivity extends Activity {
}
