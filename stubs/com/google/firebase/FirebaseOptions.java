// Stand-in for Firebase's FirebaseOptions: the settings of a FirebaseApp, a type only (this build
// has no Firebase project, so no options are ever read).
package com.google.firebase;

public final class FirebaseOptions {

    private FirebaseOptions() {
    }
}
