/*
 * Runs jobs sent by the Firebase JobDispatcher. onStartJob posts work through BackgroundHandler,
 * which gets the SDK instance and its executor and runs a JobTask on that executor. Each JobTask
 * maps the job tag to a type and runs the matching task. It broadcasts a timing metric when a
 * scheduled time is known. On completion it records the finish time and posts a
 * JobExecutionRunnable. The pendingTasks map tracks running tasks by their JobParameters so that
 * onStopJob and cancelAllTasks can cancel them, and every access to it synchronizes on the map
 * itself.
 */
package com.gallevo.sdk.services;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;
import androidx.collection.SimpleArrayMap;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.JobTrigger;
import com.firebase.jobdispatcher.Trigger;
import com.gallevo.sdk.config.BackgroundHandler;
import com.gallevo.sdk.config.BroadcastHelper;
import com.gallevo.sdk.config.CleanUpTask;
import com.gallevo.sdk.config.Clock;
import com.gallevo.sdk.config.DataStore;
import com.gallevo.sdk.config.HandlerUtils;
import com.gallevo.sdk.config.JobExecutionRunnable;
import com.gallevo.sdk.config.JobScheduler;
import com.gallevo.sdk.config.JobSchedulerMetricGenerator;
import com.gallevo.sdk.config.JobScheduler.JobType;
import com.gallevo.sdk.config.KillSwitchPoller;
import com.gallevo.sdk.config.LameDuckCleanUpTask;
import com.gallevo.sdk.config.ResetConnectionsTask;
import com.gallevo.sdk.config.UploaderTask;
import com.gallevo.sdk.config.GallevoImpl2;
import com.gallevo.sdk.config.GallevoLogger;

import java.util.concurrent.ScheduledExecutorService;

/**
 * This is called by the system to run our scheduled tasks.
 */
public class GallevoJobService extends JobService {

    // Set while tasks are pending and cleared when the last one is removed.
    // Written only inside sections synchronized on pendingTasks.
    static GallevoJobService instance;

    /**
     * Result codes as used here: 1 makes jobFinished ask for a reschedule, and any other value
     * finishes the job. Unknown tags yield 2.
     */
    static final class JobTask extends AsyncTask<Void, Void, Integer> {
        @SuppressLint("StaticFieldLeak")
        private final GallevoJobService service;
        private final JobParameters jobParameters;
        /**
         * Taken when the task is built, before it is queued on the executor, so the reported
         * duration also covers time spent waiting in the executor queue.
         */
        private final long startTimestamp;
        private final long startLatency;

        private JobTask(GallevoJobService service, JobParameters jobParameters) {
            this.service = service;
            this.jobParameters = jobParameters;
            this.startTimestamp = Clock.getTimestamp();
            // -1 means no scheduled time was recorded in the extras, and then no metric broadcast
            // is sent.
            this.startLatency = getStartLatency(jobParameters, startTimestamp);
        }

        /**
         * AsyncTask calls this on the main thread instead of onPostExecute once the task is
         * cancelled. Removing an entry that onStopJob already removed is harmless. Passing true to
         * jobFinished asks the dispatcher to run the cancelled job again.
         */
        @Override
        protected void onCancelled() {
            synchronized (service.pendingTasks) {
                service.pendingTasks.remove(jobParameters);
                if (service.pendingTasks.isEmpty()) {
                    // No task left, so drop the static reference.
                    instance = null;
                }
            }
            service.jobFinished(jobParameters, true);
        }

        @Override
        protected Integer doInBackground(Void... unused) {
            int result;
            // fromTag gives null for tags that are not known job types. Among those, only tags
            // starting with gallevo_lame_duck still run a task.
            JobType jobType = JobType.fromTag(jobParameters.getTag());
            if (jobType == null) {
                if (jobParameters.getTag().startsWith("gallevo_lame_duck")) {
                    result = LameDuckCleanUpTask.runJob(service.getApplicationContext(), jobParameters);
                } else {
                    // The unknown tag finishes without reschedule. onPostExecute records nothing
                    // for it because it has no job type.
                    result = 2;
                }
            } else {
                switch (jobType) {
                    case UPLOAD:
                        // With the test flag set, the upload is skipped and reported as 0, a
                        // normal finish, so onPostExecute still stores an upload timestamp and
                        // posts the follow-up runnable.
                        if (UploaderTask.testUploadDisabled) {
                            result = 0;
                        } else {
                            UploaderTask uploaderTask =
                                    new UploaderTask(service.getApplicationContext());
                            result = uploaderTask.runJob();
                        }
                        break;
                    case CLEANUP:
                        result = (new CleanUpTask(service.getApplicationContext(),
                                DataStore.getInstance())).runCleanUp();
                        break;
                    case RESET_CONNECTIONS:
                        result = (new ResetConnectionsTask(service.getApplicationContext()))
                            .runJob();
                        break;
                    case KILL_SWITCH_POLLER:
                        result = (new KillSwitchPoller(service.getApplicationContext()))
                            .pollKillSwitch();
                        break;
                    case LAME_DUCK_WATERMARK:
                        // Uploads and removes the data of every driver but the current one.
                        GallevoImpl2 gallevo =
                                GallevoImpl2.getOrCreateInstance(service.getApplicationContext());
                        result = LameDuckCleanUpTask.runForDrivers(service.getApplicationContext(),
                                gallevo.getOtherDriverIds(gallevo.getAccountStore().getDriverId())
                                        .toArray(new String[0]));
                        break;
                    default:
                        result = 2;
                        break;
                }
            }

            long duration = Clock.getTimestamp() - startTimestamp;
            // The last argument marks jobs that the dispatcher started with the immediate trigger.
            if (startLatency != -1) {
                Intent intent = JobSchedulerMetricGenerator
                        .jobEventIntent(jobParameters.getTag(), startLatency, duration,
                                jobParameters.getTrigger() == Trigger.NOW);
                BroadcastHelper.getInstance(this.service).sendBroadcast(intent);
            }
            return result;
        }

        /**
         * Latency is measured against the middle of the execution window because the dispatcher
         * may start the job anywhere inside it. The window bounds are seconds, hence the factor of
         * 1000. Example: scheduled at 10,000 ms with a window of 60 to 120 s gives a target of
         * 10,000 + (60 + 120) * 1000 / 2 = 100,000 ms, so a start at 105,000 ms yields 5,000 ms.
         * With Trigger.NOW the scheduled timestamp is used unchanged. Any other trigger is logged
         * and also used unchanged.
         */
        private static long getStartLatency(JobParameters jobParameters, long startTimestamp) {
            long startLatency = -1;
            Bundle extras = jobParameters.getExtras();
            if (extras != null) {
                long scheduledTimestamp = extras.getLong("scheduledTimestamp", -1);
                if (scheduledTimestamp != -1) {
                    JobTrigger trigger = jobParameters.getTrigger();
                    if (trigger instanceof JobTrigger.ExecutionWindowTrigger) {
                        JobTrigger.ExecutionWindowTrigger window = (JobTrigger.ExecutionWindowTrigger) trigger;
                        scheduledTimestamp += (window.getWindowStart() + window.getWindowEnd()) * 1000L / 2;
                    } else if (trigger != Trigger.NOW) {
                        GallevoLogger.log("AsyncJobTask", "getStartLatency", "Invalid trigger for job type: " + jobParameters.getTag());
                    }
                    startLatency = startTimestamp - scheduledTimestamp;
                }
            }
            return startLatency;
        }

        /**
         * Runs on the main thread. It first drops the task from the map. For a job that is not
         * being rescheduled and has a known type, it then stores the completion time in the
         * scheduler settings and posts a JobExecutionRunnable, telling it whether the tag starts
         * with gallevo_required_. Lame-duck tags without a job type get neither. jobFinished comes
         * last, after the bookkeeping.
         */
        @Override
        protected final void onPostExecute(Integer result) {
            final boolean needsReschedule = result == 1;
            synchronized (service.pendingTasks) {
                service.pendingTasks.remove(jobParameters);
                if (service.pendingTasks.isEmpty()) {
                    // No task left, so drop the static reference.
                    instance = null;
                }
            }

            if (!needsReschedule) {
                JobScheduler jobScheduler = JobScheduler.getInstance(this.service);
                JobType jobType = JobType.fromTag(jobParameters.getTag());
                if (jobType != null) {
                    switch (jobType) {
                        case UPLOAD:
                            jobScheduler.settings.setLastUploadJobTimestamp(Clock.getTimestamp());
                            break;
                        case CLEANUP:
                            jobScheduler.settings.setLastCleanupJobTimestamp(Clock.getTimestamp());
                            break;
                        case LAME_DUCK_WATERMARK:
                            jobScheduler.settings
                                .setLastLameDuckWatermarkTimestamp(Clock.getTimestamp());
                            break;
                        case RESET_CONNECTIONS:
                            jobScheduler.settings.setLastResetConnectionsTimestamp(Clock.getTimestamp());
                            break;
                        case KILL_SWITCH_POLLER:
                            jobScheduler.settings.setLastKillSwitchPollerTimestamp(Clock.getTimestamp());
                            break;
                        default:
                            break;
                    }
                    boolean required =
                            jobParameters.getTag().startsWith("gallevo_required_");
                    JobExecutionRunnable runnable =
                            new JobExecutionRunnable(jobScheduler, jobType, required, jobParameters);
                    BackgroundHandler.postDelayed(jobScheduler.context, runnable);
                }
            }
            service.jobFinished(jobParameters, needsReschedule);
        }
    }

    /**
     * Filled in the runnable posted by onStartJob and emptied by the main-thread callbacks. Its
     * monitor is also the lock for writes to the static instance, which keeps instance and the map
     * consistent.
     */
    final SimpleArrayMap<JobParameters, JobTask> pendingTasks = new SimpleArrayMap<>();

    /**
     * Cancels all pending {@link JobTask}s.
     */
    public static void cancelAllTasks() {
        // The static is read once into a local, so a concurrent clear cannot turn it null between
        // the check and the use.
        GallevoJobService instance = GallevoJobService.instance;
        if (instance != null) {
            synchronized (instance.pendingTasks) {
                SimpleArrayMap<JobParameters, JobTask> instanceTasks = instance.pendingTasks;
                for (int i = 0, size = instanceTasks.size(); i < size; ++i) {
                    JobTask task = instanceTasks.valueAt(i);
                    if (task != null) {
                        // cancel(true) also interrupts a running doInBackground. Each task's
                        // onCancelled removes it later under this same lock, so the indexes in
                        // this loop stay valid while it runs.
                        task.cancel(true);
                    }
                }
            }
        }
    }
    
    @CallSuper
    @MainThread
    @Override
    public boolean onStartJob(final JobParameters parameters) {
        // Returns true right away to tell the dispatcher that work goes on asynchronously. SDK
        // lookup and task creation happen later in the posted runnable. Skipped jobs are finished
        // on the main thread with no reschedule.
        BackgroundHandler.postDelayed(this, new Runnable() {
            @Override
            public void run() {
                // this creates the gallevo instance if not present.
                GallevoImpl2 gallevo = GallevoImpl2.getOrCreateInstance(GallevoJobService.this);
                if (gallevo == null) {
                    GallevoLogger.log("GallevoJobService", "run",
                            "SDK not set up. Skipping job: " + parameters.getTag());
                    HandlerUtils.postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            GallevoJobService.this.jobFinished(parameters, false);
                        }
                    });
                    return;
                }
                ScheduledExecutorService executor = gallevo.getExecutor();
                if (executor == null) {
                    GallevoLogger.log("GallevoJobService", "run",
                            "ExecutorService is null. Skipping job: " + parameters.getTag());
                    HandlerUtils.postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            GallevoJobService.this.jobFinished(parameters, false);
                        }
                    });
                    return;
                }
                JobTask task = new JobTask(GallevoJobService.this, parameters);
                // Setting instance and adding the task under one lock means instance is non-null
                // whenever the map has entries.
                synchronized (pendingTasks) {
                    instance = GallevoJobService.this;
                    pendingTasks.put(parameters, task);
                }
                task.executeOnExecutor(executor);
            }
        });
        return true;
    }

    @CallSuper
    @MainThread
    @Override
    public boolean onStopJob(JobParameters parameters) {
        // Returns true, asking the dispatcher to retry, only when a registered task was found and
        // cancelled. If no task is found because it was not yet created or has already ended,
        // false is returned.
        synchronized (pendingTasks) {
            JobTask task = pendingTasks.remove(parameters);
            if (task != null) {
                task.cancel(true);
                return true;
            } else {
                if (pendingTasks.isEmpty()) {
                    // No task left, so drop the static reference.
                    instance = null;
                }
                return false;
            }
        }
    }
}
