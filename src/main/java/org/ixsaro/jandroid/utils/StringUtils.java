package org.ixsaro.jandroid.utils;

import android.support.annotation.Nullable;

public class StringUtils {

    private StringUtils() {
    }

    /**
     * True when the string holds at least one character that is not white space.
     */
    public static boolean hasText(@Nullable final CharSequence str) {
        if (str != null) {
            for (int i = 0; i < str.length(); i++) {
                if (!Character.isWhitespace(str.charAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
