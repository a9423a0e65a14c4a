// Stand-in for Firebase Auth's PhoneAuthProvider: the phone provider's id.
package com.google.firebase.auth;

public class PhoneAuthProvider {
    public static final String PROVIDER_ID = "phone";

    private PhoneAuthProvider() {
    }
}
