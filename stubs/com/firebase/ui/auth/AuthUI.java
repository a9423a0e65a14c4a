// Stand-in for FirebaseUI Auth's AuthUI: this build has no sign-in service. Signing out succeeds
// at once (nobody is signed in); the sign-in Intent names an action that no activity handles, so
// starting it for a result opens nothing (under Robolectric the start is only recorded; on a
// device it would throw ActivityNotFoundException). The code calls one of the sign-in Intent
// builder's flags under its obfuscated name d(boolean); which flag it is, nothing shows.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.List;

public final class AuthUI {
    /** The name Firebase gives its default app. */
    private static final String DEFAULT_APP_NAME = "[DEFAULT]";
    /** The action of the stand-in sign-in Intent; nothing handles it. */
    private static final String ACTION_SIGN_IN = "com.firebase.ui.auth.action.SIGN_IN";

    private final String appName;

    private AuthUI(String appName) {
        this.appName = appName;
    }

    public static AuthUI getInstance(String appName) {
        return new AuthUI(appName);
    }

    /** The instance of the default app. */
    public static AuthUI getInstance() {
        return getInstance(DEFAULT_APP_NAME);
    }

    /** Throws IllegalStateException when no FirebaseApp of this name was initialized. */
    public FirebaseApp getApp() {
        return FirebaseApp.getInstance(appName);
    }

    /** No auth emulator is configured. */
    public boolean isUseEmulator() {
        return false;
    }

    public String getEmulatorHost() {
        return null;
    }

    public int getEmulatorPort() {
        return -1;
    }

    /** Nobody is signed in, so it succeeds. */
    public Task<Void> signOut(Context context) {
        return Tasks.forResult(null);
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    /**
     * Builds the sign-in Intent. There is no sign-in screen, so its settings (a flag, the logo,
     * the providers) are taken and not kept.
     */
    public static final class SignInIntentBuilder {

        private SignInIntentBuilder() {
        }

        public SignInIntentBuilder d(boolean enabled) {
            return this;
        }

        public SignInIntentBuilder setLogo(int logoResId) {
            return this;
        }

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            return this;
        }

        public Intent build() {
            return new Intent(ACTION_SIGN_IN);
        }
    }

    /**
     * One identity provider offered by the sign-in screen. The code builds three through the
     * obfuscated builders f_2, d_2 and c_2 (build() is b()); which providers they are is not
     * known, and the stand-in offers no sign-in either way.
     */
    public static final class IdpConfig {
        private IdpConfig() {
        }

        public static final class f_2 {
            public IdpConfig b() {
                return new IdpConfig();
            }
        }

        public static final class d_2 {
            public IdpConfig b() {
                return new IdpConfig();
            }
        }

        public static final class c_2 {
            public IdpConfig b() {
                return new IdpConfig();
            }
        }
    }
}
