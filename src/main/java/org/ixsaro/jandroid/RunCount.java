/*
 * Counts app launches per process: the first getInstance call in a process reads the count stored
 * under the package name, adds one and writes it back. Later calls return that same cached
 * instance, so the stored count rises once per process.
 */
package org.ixsaro.jandroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class RunCount {
    private static final String KEY = "RunCount";

    @Nullable
    private static volatile RunCount instance;
    private final int runCount;

    private RunCount(@NonNull Context context) {
        final SharedPreferences sharedPrefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);

        final String packageName = context.getPackageName();
        // A missing key yields 0, so the very first run gives 1.
        this.runCount = sharedPrefs.getInt(packageName, 0) + 1;

        final SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt(packageName, runCount);
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // the constructor does not block on I/O.
        editor.apply();
    }

    @Keep
    @NonNull
    public static RunCount getInstance(@NonNull Context context) {
        // Double-checked locking on a volatile field means only one constructor runs, and the
        // count is bumped once even with concurrent callers.
        if (instance == null) {
            synchronized (RunCount.class) {
                if (instance == null) {
                    instance = new RunCount(context);
                }
            }
        }

        return instance;
    }

    public int getRunCount() {
        return runCount;
    }

}
