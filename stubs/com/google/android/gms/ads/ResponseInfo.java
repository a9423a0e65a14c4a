// Stand-in for the Google Mobile Ads SDK's ResponseInfo: what served a loaded ad. The stand-in
// SDK loads none, so AdView.getResponseInfo() answers null.
package com.google.android.gms.ads;

public final class ResponseInfo {
    private final String mediationAdapterClassName;

    ResponseInfo(String mediationAdapterClassName) {
        this.mediationAdapterClassName = mediationAdapterClassName;
    }

    public String getMediationAdapterClassName() {
        return mediationAdapterClassName;
    }
}
