// Stand-in for the Google Mobile Ads SDK's NativeAdOptions: default options only, as the code
// asks.
package com.google.android.gms.ads.nativead;

public final class NativeAdOptions {

    private NativeAdOptions() {
    }

    public static final class Builder {
        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
