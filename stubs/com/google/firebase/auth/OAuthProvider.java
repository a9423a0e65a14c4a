// Stand-in for Firebase Auth's OAuthProvider: an OAuth identity provider, a type only.
package com.google.firebase.auth;

public class OAuthProvider {

    private OAuthProvider() {
    }
}
