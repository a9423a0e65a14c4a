// Stand-in for Play services' GoogleApiAvailability: this build runs without Play services, and
// no error about them can be resolved by the user here.
package com.google.android.gms.common;

public class GoogleApiAvailability {
    /** Play services are not installed (the code the stand-in ProviderInstaller reports). */
    static final int SERVICE_MISSING = 1;

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    public String getErrorString(int errorCode) {
        return errorCode == SERVICE_MISSING ? "SERVICE_MISSING" : "UNKNOWN_ERROR_CODE(" + errorCode + ")";
    }
}
