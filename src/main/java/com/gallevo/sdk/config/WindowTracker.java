package com.gallevo.sdk.config;

/** Tracks the time windows during which a value stays above 0.2 and returns the best one. */
public final class WindowTracker {
    /**
     * At most one of activeWindow and pendingWindow is non-null after each sample, except when a
     * fresh window supersedes an old pending one.
     */
    private GpsSegment activeWindow = null;
    private GpsSegment pendingWindow = null;

    /**
     * Adds a sample (timestamp and value) to the tracker.
     *
     * @param timestamp sample time
     * @param value sample value
     */
    public final void addSample(long timestamp, double value) {
        // Strictly above 0.2; a value of exactly 0.2 counts as below and ends the active window.
        if (value > 0.2) {
            if (this.activeWindow == null && this.pendingWindow == null) {
                // Starting a new window because no previous pending window
                this.activeWindow = new GpsSegment();
                this.activeWindow.startTimestamp = timestamp;
            } else if (this.activeWindow == null) {
                // No active window. Reuse the pending window if it ended within 15 seconds.
                if ((timestamp - pendingWindow.endTimestamp) <= 15000L) {
                    this.activeWindow = pendingWindow;
                } else {
                    // Pending window is too old to be added. Start a new window
                    this.activeWindow = new GpsSegment();
                    this.activeWindow.startTimestamp = timestamp;
                }
                // Pending window has been used
                this.pendingWindow = null;
            }
            // just update the end timestamp of the current active window
            this.activeWindow.endTimestamp = timestamp;
        } else if (this.activeWindow != null) {
            // The value is no longer above the threshold: the active window becomes the pending
            // window.
            this.pendingWindow = this.activeWindow;
            this.activeWindow = null;
        }
    }

    /**
     * Returns the best available window: the active window if it lasts more than 3 seconds,
     * otherwise the pending window if it does, otherwise null.
     */
    public final GpsSegment getBestWindow() {
        if (this.activeWindow != null && isLongEnough(this.activeWindow)) {
            // active window is non null and long enough. return that
            return this.activeWindow;
        }

        // Check if pending window is long enough and return that
        if (isLongEnough(this.pendingWindow)) {
            return this.pendingWindow;
        }

        // No window is long enough yet. Return null
        return null;
    }

    /**
     * Strictly more than 3000 ms; a window of exactly 3 seconds does not qualify.
     */
    private static boolean isLongEnough(final GpsSegment window) {
        if (window != null
                && (window.endTimestamp - window.startTimestamp) > 3000L) {
            // Window must be non null and more than 3 seconds.
            return true;
        }
        return false;
    }
}
