// Stand-in for Facebook Audience Network's AdError: why no ad was loaded.
package com.facebook.ads;

public final class AdError {
    private final String errorMessage;

    AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
