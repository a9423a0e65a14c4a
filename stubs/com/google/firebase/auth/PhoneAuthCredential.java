// Stand-in for Firebase Auth's PhoneAuthCredential: a credential of the phone provider (none is
// ever issued, since the stand-in verifies no phone numbers).
package com.google.firebase.auth;

public class PhoneAuthCredential extends AuthCredential {

    private PhoneAuthCredential() {
    }
}
