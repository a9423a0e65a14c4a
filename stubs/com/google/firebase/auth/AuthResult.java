// Stand-in for Firebase Auth's AuthResult: the outcome of a sign-in (none succeeds with the
// stand-in).
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
