package com.firebase.jobdispatcher;

import android.os.PersistableBundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase JobDispatcher's JobService. The library is not served and its jobs are
 * handed on to Android's JobScheduler (see GooglePlayDriver), so this is an Android job service
 * that turns the scheduler's callbacks into the dispatcher's: each started job is rebuilt as a
 * {@link Job} (tag, extras, recurrence, trigger) and passed to {@link #onStartJob(JobParameters)};
 * {@link #jobFinished(JobParameters, boolean)} finishes it with the scheduler.
 */
public abstract class JobService extends android.app.job.JobService {
    /** The jobs started and not finished, with the scheduler's parameters they came with. */
    private final Map<JobParameters, android.app.job.JobParameters> runningJobs = new HashMap<>();

    /** Returns true while the job's work goes on, until jobFinished is called. */
    public abstract boolean onStartJob(JobParameters job);

    /** Returns true to have the stopped job run again. */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public final boolean onStartJob(android.app.job.JobParameters params) {
        PersistableBundle keys = params.getExtras();
        JobTrigger trigger = keys.containsKey(GooglePlayDriver.KEY_WINDOW_START)
                ? Trigger.executionWindow(keys.getInt(GooglePlayDriver.KEY_WINDOW_START),
                        keys.getInt(GooglePlayDriver.KEY_WINDOW_END))
                : Trigger.NOW;
        Job job = new Job.Builder()
                .setTag(keys.getString(GooglePlayDriver.KEY_TAG))
                .setService(getClass())
                .setRecurring(keys.getBoolean(GooglePlayDriver.KEY_RECURRING))
                .setExtras(params.getTransientExtras())
                .setTrigger(trigger)
                .build();
        synchronized (runningJobs) {
            runningJobs.put(job, params);
        }
        boolean working = onStartJob(job);
        if (!working) {
            synchronized (runningJobs) {
                runningJobs.remove(job);
            }
        }
        return working;
    }

    @Override
    public final boolean onStopJob(android.app.job.JobParameters params) {
        JobParameters job = null;
        synchronized (runningJobs) {
            for (Map.Entry<JobParameters, android.app.job.JobParameters> running : runningJobs.entrySet()) {
                if (running.getValue().getJobId() == params.getJobId()) {
                    job = running.getKey();
                }
            }
            runningJobs.remove(job);
        }
        return job != null && onStopJob(job);
    }

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        android.app.job.JobParameters params;
        synchronized (runningJobs) {
            params = runningJobs.remove(job);
        }
        if (params != null) {
            jobFinished(params, needsReschedule);
        }
    }
}
