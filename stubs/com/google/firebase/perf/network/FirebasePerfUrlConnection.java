// Stand-in for Firebase Performance Monitoring's URLConnection instrumentation: measures nothing
// and hands back the connection unchanged.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) {
        return connection;
    }
}
