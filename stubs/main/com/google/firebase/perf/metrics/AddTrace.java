/*
 * Stand-in for Firebase Performance's @AddTrace, which is not served here. It only marks a
 * method; the method's own FirebasePerformance.startTrace call does the timing.
 */
package com.google.firebase.perf.metrics;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface AddTrace {
    String name();
}
