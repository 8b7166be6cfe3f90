/*
 * Logs a share_with_friends analytics event with no parameters through the FirebaseAnalytics
 * instance for the given context.
 */
package org.ixsaro.jandroid.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

class FirebaseSupportInSeparatedClass {

    @SuppressLint("MissingPermission")
    public void fire(Context context) {
        FirebaseAnalytics.getInstance(context).
                logEvent("share_with_friends", null);
    }
}
