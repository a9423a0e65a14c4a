// Stand-in for the shrunk (obfuscated) name P.b_2 of the AndroidX interpolator library's
// FastOutSlowInInterpolator: the standard Material easing curve, here the platform's
// PathInterpolator with the same control points (0.4, 0) and (0.2, 1).
package P;

import android.view.animation.PathInterpolator;

public class b_2 extends PathInterpolator {
    public b_2() {
        super(0.4f, 0f, 0.2f, 1f);
    }
}
