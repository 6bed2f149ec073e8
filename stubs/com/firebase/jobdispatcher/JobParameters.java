package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * Stand-in for Firebase JobDispatcher's JobParameters, the job a JobService is asked to run. The
 * library is not served; its jobs are handed on to Android's JobScheduler (see GooglePlayDriver)
 * and come back to the JobService as a {@link Job}.
 */
public interface JobParameters {
    String getTag();

    Bundle getExtras();

    boolean isRecurring();

    JobTrigger getTrigger();
}
