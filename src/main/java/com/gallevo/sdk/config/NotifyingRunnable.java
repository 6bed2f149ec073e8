package com.gallevo.sdk.config;

/**
 * Like a Runnable, but provides a method for notifying a target once it has finished executing.
 */
public interface NotifyingRunnable extends Runnable {
    /**
     * Called after the run method finishes.
     */
    void onDone();
}
