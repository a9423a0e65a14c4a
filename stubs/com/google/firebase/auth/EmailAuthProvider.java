// Stand-in for Firebase Auth's EmailAuthProvider: makes an email/password credential.
package com.google.firebase.auth;

public class EmailAuthProvider {

    private EmailAuthProvider() {
    }

    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential() {
        };
    }
}
