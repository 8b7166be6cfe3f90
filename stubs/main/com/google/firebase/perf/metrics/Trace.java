/*
 * Stand-in for Firebase Performance's Trace, which is not served here: it measures the time
 * between start and stop and logs it with its attributes under the tag "FirebasePerformance".
 */
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Trace {
    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private long startMillis = -1;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startMillis = SystemClock.elapsedRealtime();
    }

    public void stop() {
        if (startMillis < 0) {
            Log.w("FirebasePerformance", "trace " + name + " stopped without start");
            return;
        }
        Log.i("FirebasePerformance", "trace " + name + " " + (SystemClock.elapsedRealtime() - startMillis)
                + " ms " + attributes);
        startMillis = -1;
    }

    public void putAttribute(String attribute, String value) {
        attributes.put(attribute, value);
    }
}
