/*
 * Keeps one flag for the whole process. The short aliases go through the longer names, so d, log
 * and w behave as debug, i and warn.
 */
package app.ads;

import android.util.Log;

/**
 * The SDK's log. Warnings and errors are always written; debug and info lines only when the host
 * app enabled logging (INITSDK extra "EnableThirdPartyLogging").
 */
public final class Logger {
    /**
     * volatile, so a change made on one thread is seen by logging calls on other threads without
     * locking.
     */
    private static volatile boolean thirdPartyLogging = false;

    private Logger() {
    }

    public static void setThirdPartyLogging(boolean enabled) {
        thirdPartyLogging = enabled;
    }

    public static void debug(String tag, String msg) {
        if (thirdPartyLogging) Log.d(tag, msg);
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    /**
     * The Throwable overload checks the flag itself instead of going through debug.
     */
    public static void d(String tag, String msg, Throwable t) {
        if (thirdPartyLogging) Log.d(tag, msg, t);
    }

    public static void i(String tag, String msg) {
        if (thirdPartyLogging) Log.i(tag, msg);
    }

    public static void log(String tag, String msg) {
        i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg) {
        warn(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
