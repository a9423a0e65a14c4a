// Stand-in for Firebase Authentication: this build has no sign-in service. Nobody is signed in
// (getCurrentUser() is null), and every sign-in, account creation or password-reset request fails
// through its Task (failure listeners, on the main looper).
package com.google.firebase.auth;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {
    private static final FirebaseAuth DEFAULT = new FirebaseAuth();
    private static final Map<FirebaseApp, FirebaseAuth> BY_APP = new HashMap<>();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return DEFAULT;
    }

    public static FirebaseAuth getInstance(FirebaseApp app) {
        synchronized (BY_APP) {
            FirebaseAuth auth = BY_APP.get(app);
            if (auth == null) {
                auth = new FirebaseAuth();
                BY_APP.put(app, auth);
            }
            return auth;
        }
    }

    public FirebaseUser getCurrentUser() {
        return null;
    }

    /** There is no sign-in service to redirect, emulator or not. */
    public void useEmulator(String host, int port) {
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        return Tasks.forException(unavailable("create an account"));
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return Tasks.forException(unavailable("sign in"));
    }

    public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        return Tasks.forException(unavailable("sign in"));
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        return Tasks.forException(unavailable("send a password reset email"));
    }

    private static IOException unavailable(String what) {
        return new IOException("No sign-in service in this build: cannot " + what);
    }
}
