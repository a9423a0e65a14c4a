// Stand-in for androidx.core.provider.FontsContractCompat (AndroidX Core library): only the
// callback type that a font request reports to.
package androidx.core.provider;

import android.graphics.Typeface;

public class FontsContractCompat {

    private FontsContractCompat() {
    }

    public static class FontRequestCallback {

        public FontRequestCallback() {
        }

        public void onTypefaceRetrieved(Typeface typeface) {
        }

        public void onTypefaceRequestFailed(int reason) {
        }
    }
}
