// Stand-in for the Google Mobile Ads SDK's AdRequest: a request with no targeting, since the
// stand-in loads no ads.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
