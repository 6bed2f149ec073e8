/*
 * Runs, in one pass, each kind of periodic job that the stored state shows as due, as a catch-up
 * alongside the normal scheduler. run fetches the SDK instance's preferences, executor and data
 * store, works out the other driver ids once, and for each JobType that isJobDue accepts queues a
 * PendingJobRunnable with no delay on that executor. Each runnable runs the matching task and, for
 * every type but RESET_CONNECTIONS, records the run time in the preferences only when the task
 * returns 0; those times are what isJobDue reads on a later pass.
 */
package com.gallevo.sdk.config;

import android.content.Context;

import androidx.annotation.VisibleForTesting;

import com.gallevo.sdk.config.JobScheduler.JobType;
import com.gallevo.sdk.data.Trip;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final public class PendingJobsTask {
    private Context appContext;

    /**
     * When true, run returns at once; being static, it applies to every instance.
     */
    @VisibleForTesting
    public static boolean disabled = false;

    public PendingJobsTask(Context appContext) {
        this.appContext = appContext.getApplicationContext();
    }

    public final void run() {
        if (disabled) {
            return;
        }

        GallevoLogger.log("LongPendingJobTask", "run", "Running long pending jobs");
        GallevoImpl2 impl = GallevoImpl2.getOrCreateInstance(appContext);
        // With no SDK instance nothing is queued.
        if (impl == null) {
            return;
        }

        GallevoSharedPreferences prefs = impl.getAccountStore();
        ScheduledExecutorService executor = impl.getExecutor();
        DataStore db = impl.getDataStore();
        // Computed once and shared by every runnable queued in this pass.
        List<String> otherDriverIds = impl.getOtherDriverIds(prefs.getDriverId());
        for (final JobType type : JobType.values()) {
            // A shut-down executor rejects new work, so this is checked again for each type before
            // queuing.
            if (!executor.isShutdown() && isJobDue(type, otherDriverIds, prefs, db)) {
                executor.schedule(new PendingJobRunnable(appContext, type, db, otherDriverIds, prefs), 0, TimeUnit.SECONDS);
            }
        }
    }

    final class PendingJobRunnable implements Runnable {

        private Context context;
        private JobType jobType;
        private DataStore store;
        private List<String> otherDriverIds;
        private GallevoSharedPreferences jobState;

        PendingJobRunnable(Context context, JobType type, DataStore store, List<String> otherDriverIds, GallevoSharedPreferences jobState) {
            this.context = context;
            this.jobType = type;
            this.store = store;
            this.otherDriverIds = otherDriverIds;
            this.jobState = jobState;
        }
        @Override
        public final void run() {
            boolean success = false;

            switch (jobType) {
                case UPLOAD:
                    success = (checkUpload(context) == 0);
                    if (success) {
                        jobState.setLastUploadJobTimestamp(Clock.getTimestamp());
                    }
                    break;

                case CLEANUP:
                    CleanUpTask cleanUpTask = new CleanUpTask(appContext, this.store);
                    success = (cleanUpTask.runCleanUp() == 0);
                    if (success) {
                        jobState.setLastCleanupJobTimestamp(Clock.getTimestamp());
                    }
                    break;

                case KILL_SWITCH_POLLER:
                    success = (checkKillSwitch(context) == 0);
                    if (success) {
                        jobState.setLastKillSwitchPollerTimestamp(Clock.getTimestamp());
                    }
                    break;

                case RESET_CONNECTIONS:
                    ResetConnectionsTask resetConnectionsTask = new ResetConnectionsTask(context);
                    resetConnectionsTask.runJob();
                    // The time is stored whatever the reset did, since nothing from runJob is
                    // used.
                    jobState.setLastResetConnectionsTimestamp(Clock.getTimestamp());
                    break;

                case LAME_DUCK_WATERMARK:
                    // isJobDue admits this type only with a non-null, non-empty id list, so the
                    // array has at least one element.
                    String[] otherDriverIdArray = new String[otherDriverIds.size()];
                    otherDriverIdArray = otherDriverIds.toArray(otherDriverIdArray);
                    success = (checkLameDuck(context, otherDriverIdArray) == 0);
                    if (success) {
                        jobState.setLastLameDuckWatermarkTimestamp(Clock.getTimestamp());
                    }
                    break;
            }
        }
    }

    private static boolean isJobDue(JobType type, List<String> driverIds, GallevoSharedPreferences jobState, DataStore db) {
        switch (type) {
            case UPLOAD:
                return isUploadDue(jobState, db);
            case CLEANUP:
                return isOverdue(jobState.getLastCleanupJobTimestamp(), type);
            case KILL_SWITCH_POLLER:
                return isOverdue(jobState.getLastAuthenticationSuccessTimestamp(), type);
            case RESET_CONNECTIONS:
                return isOverdue(jobState.getLastResetConnectionsTimestamp(), type);
            case LAME_DUCK_WATERMARK:
                // The watermark job runs only until its first success is recorded, and only while
                // there is at least one other driver id.
                return jobState.getLastLameDuckWatermarkTimestamp() < 1 && driverIds != null && driverIds.size() > 0;
            default:
                return false;
        }
    }

    private static boolean isOverdue(long lastRunTimestamp, JobType type) {
        long now = Clock.getTimestamp();
        // Due once more than four periods have passed, measured in milliseconds: for UPLOAD, 3600
        // s gives 14,400,000 ms, about 4 hours; for CLEANUP, 86400 s gives 4 days.
        return (now - lastRunTimestamp) > (type.periodSeconds * 2 * 2 * 1000);
    }

    /**
     * Each check returns the task's status code; the runnable counts only 0 as success.
     */
    @VisibleForTesting
    static int checkUpload(Context context) {
        UploaderTask task = new UploaderTask(context);
        return task.runJob();
    }

    @VisibleForTesting
    static int checkKillSwitch(Context context) {
        return new KillSwitchPoller(context).pollKillSwitch();
    }

    @VisibleForTesting
    static int checkLameDuck(Context context, String[] driverIdArray) {
        return LameDuckCleanUpTask.runForDrivers(context, driverIdArray);
    }

    /**
     * Checks whether the upload job is overdue or the latest stored trip is ahead of the current trip watermark.
     */
    private static boolean isUploadDue(GallevoSharedPreferences jobState, DataStore db) {
        if (isOverdue(jobState.getLastUploadJobTimestamp(), JobType.UPLOAD)) {
            return true;
        }

        // Asks for at most one Trip between time 0 and now, newest first, so the list holds the
        // latest trip or is empty.
        ArrayList<Trip> latestTrips = db.query(Trip.class, 0, Clock.getTimestamp(), 1, DataStore.Order.DESCENDING);
        if (latestTrips.size() <= 0) {
            return false;
        }
        Trip head = latestTrips.get(0);
        long currentWatermark = db.getClientSnapshot().getUploadWatermark(DataType.TripSummary);
        // Due when the latest trip is newer than the trip-summary upload watermark, e.g. watermark
        // 1000 and trip at 1500 gives true.
        return currentWatermark < head.timestamp;
    }
}
