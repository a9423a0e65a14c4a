// Stand-in for the Google Mobile Ads SDK's AdListener: banner and native ad events, all no-ops
// unless overridden. With the stand-in SDK only onAdFailedToLoad ever comes.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdImpression() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
