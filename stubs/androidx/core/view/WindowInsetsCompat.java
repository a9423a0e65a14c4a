// Stand-in for androidx.core.view.WindowInsetsCompat (AndroidX Core library), with the shrunk
// (obfuscated) names the code calls: Type.d() and m_2.d() = Type.systemBars() (m_2 is the shrunk
// name of Type). Wraps the platform WindowInsets.
package androidx.core.view;

import android.view.WindowInsets;

import androidx.core.graphics.Insets;

public class WindowInsetsCompat {
    private final WindowInsets insets;

    WindowInsetsCompat(WindowInsets insets) {
        this.insets = insets;
    }

    WindowInsets toWindowInsets() {
        return insets;
    }

    public Insets getInsets(int typeMask) {
        return Insets.toCompatInsets(insets.getInsets(typeMask));
    }

    public static final class Type {
        private Type() {
        }

        public static int systemBars() {
            return WindowInsets.Type.systemBars();
        }

        /** systemBars */
        public static int d() {
            return systemBars();
        }
    }

    /** Type, under its shrunk name. */
    public static final class m_2 {
        private m_2() {
        }

        /** systemBars */
        public static int d() {
            return Type.systemBars();
        }
    }
}
