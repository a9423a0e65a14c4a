// Stand-in for Play services' ProviderInstaller: there are no Play services to update the
// security provider from (the JVM's own providers stay in use), so installIfNeededAsync reports
// "service missing" (1) with no recovery intent, on the main looper, as the library calls back.
package com.google.android.gms.security;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class ProviderInstaller {
    private static final int SERVICE_MISSING = 1;

    private ProviderInstaller() {
    }

    public static void installIfNeededAsync(Context context, final ProviderInstallListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onProviderInstallFailed(SERVICE_MISSING, null);
            }
        });
    }

    public interface ProviderInstallListener {
        void onProviderInstalled();

        void onProviderInstallFailed(int errorCode, Intent recoveryIntent);
    }
}
