// Stand-in for androidx.core.graphics.Insets (AndroidX Core library): the sizes of the window's
// edges.
package androidx.core.graphics;

public final class Insets {
    public final int top;
    public final int bottom;

    private Insets(int top, int bottom) {
        this.top = top;
        this.bottom = bottom;
    }

    public static Insets toCompatInsets(android.graphics.Insets insets) {
        return new Insets(insets.top, insets.bottom);
    }
}
