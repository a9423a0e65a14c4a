// Stand-in for the Google Mobile Ads SDK's FullScreenContentCallback: events of a shown
// interstitial, no-ops unless overridden (no interstitial ever loads with the stand-in SDK).
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdImpression() {
    }
}
