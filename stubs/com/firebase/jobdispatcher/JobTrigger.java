package com.firebase.jobdispatcher;

/**
 * Stand-in for Firebase JobDispatcher's JobTrigger, when a job may run: at once
 * ({@link Trigger#NOW}) or within an execution window. The library is not served; GooglePlayDriver
 * turns the trigger into Android JobScheduler timing.
 */
public class JobTrigger {
    JobTrigger() {}

    /** A window, in seconds from scheduling (or between runs of a recurring job). */
    public static final class ExecutionWindowTrigger extends JobTrigger {
        private final int windowStart;
        private final int windowEnd;

        ExecutionWindowTrigger(int windowStart, int windowEnd) {
            this.windowStart = windowStart;
            this.windowEnd = windowEnd;
        }

        public int getWindowStart() {
            return windowStart;
        }

        public int getWindowEnd() {
            return windowEnd;
        }
    }
}
