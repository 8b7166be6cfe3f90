/*
 * Wraps Thread.sleep so that callers need not handle InterruptedException.
 */
package org.ixsaro.jandroid.utils;

public class ThreadQuietly {

    private ThreadQuietly() {
    }

    public static void sleepQuietly(final long millis) {
        // An interrupt ends the sleep early and the method returns normally, so the caller cannot
        // tell a full sleep from a cut-short one.
        try {
            //noinspection BusyWait
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
            // not important
        }
    }
}
