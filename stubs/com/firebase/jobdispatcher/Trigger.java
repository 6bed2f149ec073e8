package com.firebase.jobdispatcher;

/**
 * Stand-in for Firebase JobDispatcher's Trigger, which makes JobTriggers. The library is not
 * served; see JobTrigger.
 */
public final class Trigger {
    /** Run as soon as the constraints allow; callers compare by identity. */
    public static final JobTrigger NOW = new JobTrigger();

    private Trigger() {}

    /** Run between windowStart and windowEnd seconds from now. */
    public static JobTrigger.ExecutionWindowTrigger executionWindow(int windowStart, int windowEnd) {
        // No check here, unlike the library, which throws IllegalArgumentException for a negative
        // start or an end before the start.
        return new JobTrigger.ExecutionWindowTrigger(windowStart, windowEnd);
    }
}
