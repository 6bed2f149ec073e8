/*
 * Front end for SDK logging. Every public method funnels into one private log routine. That
 * routine drops entries with an empty tag, method or format, formats the message and prints it to
 * logcat by priority. When the priority reaches minLogLevel, it also appends the message to
 * LogBuffers under the matching LogLevel. Printing happens before the level check, so minLogLevel
 * only decides what is buffered.
 */
package com.gallevo.sdk.config;

import android.util.Log;

public final class GallevoLogger {
    /**
     * Compared against Android priorities, which run from VERBOSE (2) up to ASSERT (7). With the
     * default INFO (4), a warn call (5) is buffered while a debug call (3) is not.
     */
    public static int minLogLevel = Log.INFO;

    /**
     * Uses fixed tag and method names, so only an empty format can make the entry be dropped.
     */
    public static void debug(String format, Object... args) {
        log("GallevoSDKDebug", "GallevoLogger", Log.DEBUG,
                format, args);
    }

    public static void debug(String tag, String method, String format, Object... args) {
        log(tag, method, Log.DEBUG, format, args);
    }

    public static void verbose(String tag, String method, String format, Object... args) {
        log(tag, method, Log.VERBOSE, format, args);
    }

    public static void info(String tag, String method, String format, Object... args) {
        log(tag, method, Log.INFO, format, args);
    }

    public static void warn(String tag, String method, String format, Object... args) {
        log(tag, method, Log.WARN, format, args);
    }

    public static void error(String tag, String method, String format, Object... args) {
        log(tag, method, Log.ERROR, format, args);
    }

    public static void always(String tag, String method, String format, Object... args) {
        log(tag, method, Log.ASSERT, format, args);
    }

    public static void log(String tag, String method, String format, Object... args) {
        log(tag, method, Log.INFO, format, args);
    }

    private static void log(String tag, String method, int priority, String format,
                            Object... args) {

        if (tag == null || tag.length() == 0) {
            return;
        }

        if (method == null || method.length() == 0) {
            return;
        }

        if (format == null || format.length() == 0) {
            return;
        }

        // Formatting runs only when arguments are passed, so a message containing % with no
        // arguments is kept verbatim.
        if (args.length > 0) {
            format = String.format(format, args);
        }

        print(tag, priority, format);

        // Check for loggability
        if (!isLoggable(priority)) {
            return;
        }

        // Forward the log to the buffer of its level
        LogLevel level = toLogLevel(priority);
        LogBuffers.append(level, format, tag, method);
    }

    private static boolean isLoggable(int priority) {
        return priority >= minLogLevel;
    }

    /**
     * DEBUG and VERBOSE never reach logcat; ASSERT and any other priority go through Log.println.
     */
    private static void print(String tag, int priority, String msg) {
        if (priority == Log.ERROR) {
            Log.e(tag, msg);
        } else if (priority == Log.WARN) {
            Log.w(tag, msg);
        } else if (priority == Log.INFO) {
            Log.i(tag, msg);
        } else if (priority == Log.DEBUG || priority == Log.VERBOSE) {
            // DEBUG and VERBOSE logs are not printed.
        } else {
            Log.println(priority, tag, msg);
        }
    }

    /**
     * ASSERT shares the ERROR buffer, and unknown priorities fall back to DEBUG.
     */
    private static LogLevel toLogLevel(int priority) {
        switch (priority) {
            case Log.ERROR:
                return LogLevel.ERROR;
            case Log.ASSERT:
                return LogLevel.ERROR;
            case Log.WARN:
                return LogLevel.WARN;
            case Log.INFO:
                return LogLevel.INFO;
            case Log.DEBUG:
                return LogLevel.DEBUG;
            case Log.VERBOSE:
                return LogLevel.VERBOSE;
            default:
                return LogLevel.DEBUG;
        }
    }

    /**
     * Maps a config category to an Android priority, defaulting to INFO; a null category throws
     * NullPointerException at the switch.
     */
    public static int toAndroidLevel(LogCategory category) {
        switch (category) {
            case Error:
                return Log.ERROR;
            case Warn:
                return Log.WARN;
            case Info:
                return Log.INFO;
            case Debug:
                return Log.DEBUG;
            case Verbose:
                return Log.VERBOSE;
        }
        return Log.INFO;
    }
}
