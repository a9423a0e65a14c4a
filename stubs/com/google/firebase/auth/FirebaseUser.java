// Stand-in for Firebase Auth's FirebaseUser: a signed-in user. The stand-in always answers signed
// out, so nothing implements it.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public abstract class FirebaseUser {

    public abstract boolean isAnonymous();

    public abstract String getEmail();

    public abstract String getDisplayName();

    public abstract Task<AuthResult> linkWithCredential(AuthCredential credential);
}
