/*
 * Static helpers for runtime permissions. missingPermissionsOf returns the requested permissions
 * that are not yet granted. requestMissingPermissionsOf asks the activity for exactly those and
 * returns what it asked for. Before Android M both return an empty array, since permissions there
 * are granted at install.
 */
package org.ixsaro.jandroid.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class PermsHelper {
    /**
     * Shared empty result, so callers always get an array and never null.
     */
    private final static String[] EMPTY = new String[]{};

    private PermsHelper() {
    }

    @NonNull
    public static String[] missingPermissionsOf(
            final @NonNull Context context,
            final @NonNull String[] perms) {

        List<String> missingPerms = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (final String perm : perms) {
                if (context.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                    // The list is created only when a permission is missing, so the common
                    // all-granted case allocates nothing.
                    if (missingPerms == null) {
                        missingPerms = new ArrayList<>();
                    }
                    missingPerms.add(perm);
                }
            }
        }

        return missingPerms != null ? missingPerms.toArray(new String[missingPerms.size()]) : EMPTY;
    }

    @NonNull
    public static String[] requestMissingPermissionsOf(
            final @NonNull Activity activity,
            final int requestCode,
            final @NonNull String[] perms) {
        String[] requestedPerms = EMPTY;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestedPerms = missingPermissionsOf(activity, perms);
            // No request is made when nothing is missing. Otherwise the result arrives in the
            // activity's onRequestPermissionsResult with this requestCode.
            if (requestedPerms.length > 0) {
                activity.requestPermissions(requestedPerms, requestCode);
            }
        }

        return requestedPerms;
    }
}
