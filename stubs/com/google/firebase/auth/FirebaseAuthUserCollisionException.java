// Stand-in for Firebase Auth's FirebaseAuthUserCollisionException: the credential already belongs
// to another account (never thrown by the stand-in, which has no accounts).
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends Exception {
    private final AuthCredential updatedCredential;

    FirebaseAuthUserCollisionException(String message, AuthCredential updatedCredential) {
        super(message);
        this.updatedCredential = updatedCredential;
    }

    public AuthCredential getUpdatedCredential() {
        return updatedCredential;
    }
}
