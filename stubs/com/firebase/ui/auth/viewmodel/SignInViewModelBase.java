// Stand-in for FirebaseUI Auth's SignInViewModelBase: the base of a sign-in handler, which
// publishes its state as the program's own state.LoadState. The stand-in runs no sign-in flow, so
// nothing observes that state and it is not kept; no flow hands it FlowParameters (getArguments()
// is null) and its auth is the signed-out FirebaseAuth.
package com.firebase.ui.auth.viewmodel;

import android.app.Application;

import com.firebase.ui.auth.IdpResponse;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

import state.LoadState;

public abstract class SignInViewModelBase {

    protected SignInViewModelBase(Application application) {
    }

    protected void setResult(LoadState result) {
    }

    public FirebaseAuth getAuth() {
        return FirebaseAuth.getInstance();
    }

    /** The flow's FlowParameters. */
    public Object getArguments() {
        return null;
    }

    protected void handleSuccess(IdpResponse response, AuthResult result) {
    }

    /** The credential belongs to another account that the anonymous user can't be merged into. */
    protected void handleMergeFailure(AuthCredential credential) {
    }
}
