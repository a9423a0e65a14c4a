// Stand-in for androidx.activity.EdgeToEdge (AndroidX Activity library): lets the activity's window
// draw behind transparent system bars; the code's own inset listeners pad the content.
package androidx.activity;

import android.graphics.Color;
import android.view.Window;

public final class EdgeToEdge {

    private EdgeToEdge() {
    }

    public static void enable(ComponentActivity activity) {
        Window window = activity.getWindow();
        window.setDecorFitsSystemWindows(false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
    }
}
