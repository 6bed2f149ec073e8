package com.firebase.jobdispatcher;

/**
 * Stand-in for Firebase JobDispatcher's Driver, the scheduler that FirebaseJobDispatcher hands
 * jobs to. The library is not served; the one driver here is GooglePlayDriver.
 */
public interface Driver {
    /**
     * Returns nothing here; the library's Driver returns a result code.
     */
    void schedule(Job job);

    void cancel(String tag);
}
