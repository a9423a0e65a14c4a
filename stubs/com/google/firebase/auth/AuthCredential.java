// Stand-in for Firebase Auth's AuthCredential: proof of identity for one sign-in provider.
package com.google.firebase.auth;

public abstract class AuthCredential {

    AuthCredential() {
    }
}
