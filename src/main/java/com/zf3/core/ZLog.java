/*
 * Static logging front end that forwards each tag and message to native log functions, one per
 * severity. The throwable variants turn the stack trace into text and append it to the message
 * after a newline, then log at debug or error level.
 */
package com.zf3.core;

import android.util.Log;

public class ZLog {
    public static void debug(String tag, String message) {
        logDebug(tag, message);
    }

    public static void debugThrowable(String tag, String message, Throwable throwable) {
        String throwableString = Log.getStackTraceString(throwable);
        // Example: message "load failed" becomes "load failed", a newline, then the trace lines.
        debug(tag, String.format("%s\n%s", message, throwableString));
    }

    public static void error(String tag, String message) {
        logError(tag, message);
    }

    public static void errorThrowable(String tag, String message, Throwable throwable) {
        String throwableString = Log.getStackTraceString(throwable);
        error(tag, String.format("%s\n%s", message, throwableString));
    }

    public static void verbose(String tag, String message) {
        logVerbose(tag, message);
    }

    public static void warning(String tag, String message) {
        logWarning(tag, message);
    }

    private static native void logDebug(String tag, String message);
    private static native void logError(String tag, String message);
    private static native void logVerbose(String tag, String message);
    private static native void logWarning(String tag, String message);
}
