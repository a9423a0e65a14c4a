// Stand-in for FirebaseUI Auth's ErrorCodes: the error codes the code tells apart.
package com.firebase.ui.auth;

public final class ErrorCodes {
    public static final int UNKNOWN_ERROR = 0;
    public static final int NO_NETWORK = 1;

    private ErrorCodes() {
    }
}
