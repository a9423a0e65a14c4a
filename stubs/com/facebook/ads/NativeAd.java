// Stand-in for Facebook Audience Network's NativeAd. No ad is ever loaded here, so none is made.
package com.facebook.ads;

public final class NativeAd {
    private NativeAd() {
    }
}
