// Stand-in for FirebaseUI Auth's IdpResponse: the outcome of the sign-in screen, read from its
// result Intent. The stand-in sign-in Intent (AuthUI) opens no screen, so no result ever carries
// a response and fromResultIntent answers null, as for a cancelled sign-in.
package com.firebase.ui.auth;

import android.content.Intent;

import java.io.Serializable;

public class IdpResponse implements Serializable {
    private static final String EXTRA_RESPONSE = IdpResponse.class.getName();

    private final String providerType;
    private final FirebaseUiException error;

    private IdpResponse(String providerType, FirebaseUiException error) {
        this.providerType = providerType;
        this.error = error;
    }

    /** The response a sign-in result carries, or null (no result, or the user cancelled). */
    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null) {
            return null;
        }
        return (IdpResponse) resultIntent.getSerializableExtra(EXTRA_RESPONSE);
    }

    public boolean isSuccessful() {
        return error == null;
    }

    public FirebaseUiException getError() {
        return error;
    }

    public String getProviderType() {
        return providerType;
    }
}
