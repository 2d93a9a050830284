/*
 * Forwards log messages and caught exceptions to Crashlytics; logMessage ignores its
 * stacktraceLevel.
 */
package net.norderio.androidapps.util;

import com.crashlytics.android.Crashlytics;

public class CrashLogger {
    public static void logMessage(int stacktraceLevel, String message) {
        Crashlytics.log(message);
    }

    public static void logException(Throwable ex) {
        Crashlytics.logException(ex);
    }
}
