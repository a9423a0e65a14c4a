// Stand-in for androidx.core.provider.FontsContractCompat (AndroidX Core library): the callback
// type that a font request reports to, and requestFont. The downloadable-fonts provider is a
// service of the device's Play services, which this build has not: every request reports
// FAIL_REASON_PROVIDER_NOT_FOUND on the given handler's thread.
package androidx.core.provider;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;

public class FontsContractCompat {

    private FontsContractCompat() {
    }

    public static void requestFont(Context context, FontRequest request, final FontRequestCallback callback,
            Handler handler) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onTypefaceRequestFailed(FontRequestCallback.FAIL_REASON_PROVIDER_NOT_FOUND);
            }
        });
    }

    public static class FontRequestCallback {

        public static final int FAIL_REASON_PROVIDER_NOT_FOUND = -1;

        public FontRequestCallback() {
        }

        public void onTypefaceRetrieved(Typeface typeface) {
        }

        public void onTypefaceRequestFailed(int reason) {
        }
    }
}
