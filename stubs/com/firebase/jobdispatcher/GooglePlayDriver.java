package com.firebase.jobdispatcher;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

/**
 * Stand-in for Firebase JobDispatcher's GooglePlayDriver, which on a device hands jobs to Play
 * services. Neither the library nor Play services is here, so jobs go to Android's own
 * JobScheduler, to be run by their JobService: the job id is the tag's hash (cancel by tag uses
 * the same), the tag, recurrence and trigger window travel in the job's extras, the job's own
 * extras as its transient extras. A window becomes a minimum latency of its start (a recurring
 * job: a period of its end, run in its last end - start seconds); constraints are kept as
 * JobScheduler constraints.
 */
public final class GooglePlayDriver implements Driver {
    static final String KEY_TAG = "com.firebase.jobdispatcher.tag";
    static final String KEY_RECURRING = "com.firebase.jobdispatcher.recurring";
    static final String KEY_WINDOW_START = "com.firebase.jobdispatcher.window_start";
    static final String KEY_WINDOW_END = "com.firebase.jobdispatcher.window_end";

    private static final int ON_UNMETERED_NETWORK = 1;
    private static final int ON_ANY_NETWORK = 2;
    private static final int DEVICE_CHARGING = 4;
    private static final int DEVICE_IDLE = 8;

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }

    @Override
    public void schedule(Job job) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // Tags with equal hashCodes share one JobScheduler id, so one replaces or blocks the
        // other. The library keeps jobs apart by tag.
        int jobId = job.tag.hashCode();
        if (!job.replaceCurrent && scheduler.getPendingJob(jobId) != null) {
            return;
        }
        PersistableBundle keys = new PersistableBundle();
        keys.putString(KEY_TAG, job.tag);
        keys.putBoolean(KEY_RECURRING, job.recurring);
        JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(context, job.service));
        if (job.trigger instanceof JobTrigger.ExecutionWindowTrigger) {
            JobTrigger.ExecutionWindowTrigger window = (JobTrigger.ExecutionWindowTrigger) job.trigger;
            keys.putInt(KEY_WINDOW_START, window.getWindowStart());
            keys.putInt(KEY_WINDOW_END, window.getWindowEnd());
            if (job.recurring) {
                builder.setPeriodic(window.getWindowEnd() * 1000L,
                        (window.getWindowEnd() - window.getWindowStart()) * 1000L);
            } else {
                // Only the window's start is kept and no deadline is set, so unlike the library
                // the job may run after the window ends.
                builder.setMinimumLatency(window.getWindowStart() * 1000L);
            }
        } else {
            builder.setMinimumLatency(0);
        }
        if (job.constraints != null) {
            for (int constraint : job.constraints) {
                switch (constraint) {
                    case ON_UNMETERED_NETWORK:
                        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
                        break;
                    case ON_ANY_NETWORK:
                        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                        break;
                    case DEVICE_CHARGING:
                        builder.setRequiresCharging(true);
                        break;
                    case DEVICE_IDLE:
                        builder.setRequiresDeviceIdle(true);
                        break;
                    default:
                        break;
                }
            }
        }
        builder.setExtras(keys);
        if (job.extras != null) {
            builder.setTransientExtras(job.extras);
        }
        scheduler.schedule(builder.build());
    }

    @Override
    public void cancel(String tag) {
        context.getSystemService(JobScheduler.class).cancel(tag.hashCode());
    }
}
