// Stand-in for Firebase Performance's URL connection wrapper
// (com.google.firebase.perf.network.FirebasePerfUrlConnection). It measures nothing and hands the
// connection back as it was given.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {
    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) {
        return connection;
    }
}
