package com.gallevo.sdk.config;

/**
 * ErrorReporter
 *
 */
public final class ErrorReporter {

    private static final ReporterLock reporterLock = new ReporterLock();

    /**
     * Creates an exception for the given message; nothing is reported.
     */
    public static void log(String message) {
        // The exception is built and then dropped.
        RuntimeException rte = new RuntimeException(message);
    }

    /**
     * Does nothing.
     */
    public static void noOp() {
    }
}
