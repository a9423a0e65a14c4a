// Stand-in for the Facebook SDK's FacebookSdk. The SDK counts as loaded, so the code shows its
// Facebook parts; everything behind it answers signed out (see AccessToken, LoginButton).
package com.facebook;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    public static boolean isInitialized() {
        return true;
    }

    public static void setIsDebugEnabled(boolean enabled) {
    }
}
