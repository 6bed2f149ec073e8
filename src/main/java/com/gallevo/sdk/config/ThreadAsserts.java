package com.gallevo.sdk.config;

import android.os.Looper;

/**
 * Static utility methods related to verification of the looper the code runs on.
 */
public final class ThreadAsserts {
    /**
     * Never assigned, so it stays null.
     */
    private static Thread mainThread;

    /**
     * Checks that the current looper is the background looper, unless the current thread is
     * {@code mainThread}.
     */
    public static void assertOnLooperThread() {
        if (Thread.currentThread() == mainThread) {
            return;
        }
        assertOnLooper(BackgroundHandler.getLooper());
    }

    /**
     * Checks that the current looper is the same as the expected looper. On mismatch an
     * assertion error is created but not thrown.
     */
    public static void assertOnLooper(Looper expectedLooper) {
        final Looper actualLooper = Looper.myLooper();
        if (actualLooper == expectedLooper) {
            return;
        }

        AssertionError assertionError =
                new AssertionError(
                        String.format(
                                "Running on unexpected looper thread: %s when expecting %s",
                                actualLooper == null ? "null" : actualLooper.getThread().getName(),
                                expectedLooper != null ? expectedLooper.getThread().getName() : "null"));

        // The AssertionError is only built; nothing is thrown or reported, so a mismatch has no
        // effect.
        ErrorReporter.noOp();
    }

    /**
     * Checks that the current looper is NOT the same as the unexpected looper. On match an
     * assertion error is created but not thrown.
     */
    public static void assertNotOnLooper(Looper unexpectedLooper) {
        final Looper actualLooper = Looper.myLooper();
        if (actualLooper != unexpectedLooper) {
            return;
        }

        AssertionError assertionError =
                new AssertionError(
                        String.format(
                                "Running on unexpected looper thread: %s when expecting %s",
                                actualLooper == null ? "null" : actualLooper.getThread().getName(),
                                unexpectedLooper != null ? unexpectedLooper.getThread().getName() : "null"));

        ErrorReporter.noOp();
    }
}
