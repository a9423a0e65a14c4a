// Stand-in for the Google Mobile Ads SDK's LoadAdError: why an ad did not load. The stand-in SDK
// serves no ads, so every load ends with a "no fill" error.
package com.google.android.gms.ads;

public class LoadAdError {
    private final String message;

    public LoadAdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "LoadAdError: " + message;
    }
}
