/*
 * Stand-in for Firebase Performance Monitoring, which is not served here: its traces time
 * themselves and write the result to the Android log (see Trace).
 */
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

public final class FirebasePerformance {
    private static final FirebasePerformance INSTANCE = new FirebasePerformance();

    private FirebasePerformance() {
    }

    public static FirebasePerformance getInstance() {
        return INSTANCE;
    }

    public Trace newTrace(String traceName) {
        return new Trace(traceName);
    }

    public static Trace startTrace(String traceName) {
        final Trace trace = INSTANCE.newTrace(traceName);
        trace.start();
        return trace;
    }
}
