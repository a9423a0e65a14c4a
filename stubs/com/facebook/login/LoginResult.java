// Stand-in for the Facebook SDK's LoginResult. Login never succeeds here, so none is ever made.
package com.facebook.login;

public final class LoginResult {
    private LoginResult() {
    }
}
