package com.firebase.jobdispatcher;

/**
 * Stand-in for Firebase JobDispatcher's FirebaseJobDispatcher, which builds jobs and hands them
 * to its Driver. The library is not served.
 */
public final class FirebaseJobDispatcher {
    private final Driver driver;

    public FirebaseJobDispatcher(Driver driver) {
        this.driver = driver;
    }

    public void schedule(Job job) {
        // The job is passed on unvalidated and nothing is returned; the library validates it and
        // returns a result code.
        driver.schedule(job);
    }

    public void cancel(String tag) {
        driver.cancel(tag);
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }
}
