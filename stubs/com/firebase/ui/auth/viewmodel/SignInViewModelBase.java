// Stand-in for FirebaseUI Auth's SignInViewModelBase: the base of a sign-in handler, which
// publishes its state as the program's own state.LoadState. The stand-in runs no sign-in flow, so
// no flow hands it FlowParameters (getArguments() is null) and its auth is the signed-out
// FirebaseAuth.
package com.firebase.ui.auth.viewmodel;

import android.app.Application;

import com.firebase.ui.auth.ErrorCodes;
import com.firebase.ui.auth.FirebaseUiException;
import com.firebase.ui.auth.IdpResponse;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

import state.LoadState;

public abstract class SignInViewModelBase {
    private final Application application;
    private Object arguments;
    private LoadState result;
    private IdpResponse signedIn;

    protected SignInViewModelBase(Application application) {
        this.application = application;
    }

    protected void setResult(LoadState result) {
        this.result = result;
    }

    public FirebaseAuth getAuth() {
        return FirebaseAuth.getInstance();
    }

    /** The flow's FlowParameters. */
    public Object getArguments() {
        return arguments;
    }

    /** The program's LoadState has no success state, so the response is kept here. */
    protected void handleSuccess(IdpResponse response, AuthResult result) {
        this.signedIn = response;
    }

    /** The credential belongs to another account that the anonymous user can't be merged into. */
    protected void handleMergeFailure(AuthCredential credential) {
        setResult(LoadState.forFailure(new FirebaseUiException(ErrorCodes.UNKNOWN_ERROR,
                "Account merge conflict")));
    }
}
