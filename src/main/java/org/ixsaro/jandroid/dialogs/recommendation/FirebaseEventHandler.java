/*
 * Forwards each answer Bundle built by AbstractEventHandler to Firebase Analytics under one event
 * name.
 */
package org.ixsaro.jandroid.dialogs.recommendation;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseEventHandler extends AbstractEventHandler {
    private final FirebaseAnalytics firebaseAnalytics;

    public FirebaseEventHandler(final FirebaseAnalytics firebaseAnalytics) {
        this.firebaseAnalytics = firebaseAnalytics;
    }

    @Override
    protected void event(Bundle params) {
        // Every question and answer goes under the same event name, so they are told apart only by
        // the Bundle entries.
        firebaseAnalytics.logEvent("ReviewDialog", params);
    }
}
