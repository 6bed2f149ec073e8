package com.gallevo.sdk.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.firebase.jobdispatcher.Driver;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobTrigger;
import com.firebase.jobdispatcher.Trigger;
import com.gallevo.sdk.services.GallevoJobService;

import java.util.EnumSet;

/**
 * Wraps the FirebaseJobDispatcher to schedule and cancel Gallevo's periodic jobs.
 */
final public class JobScheduler {
    /**
     * Set of All Job Types Gallevo creates
     */
    public enum JobType {

        // period in seconds, constraints of the regular job, constraints of the required job
        UPLOAD(3600, new int[] { 1 }, new int[] { 2 }),

        /**
         * null constraints leave the job builder's defaults in place. CLEANUP has no required
         * constraints.
         */
        CLEANUP(86400, new int[] { 4, 8 }, null),

        LAME_DUCK_WATERMARK(3600, new int[] { 1 }, new int[] { 2 }),

        KILL_SWITCH_POLLER(86400, new int[] { 1 }, new int[] { 2 }),

        /**
         * RESET_CONNECTIONS runs every 900 seconds with no constraints on either job.
         */
        RESET_CONNECTIONS(900, null, null);

        final int periodSeconds;

        @VisibleForTesting
        final int[] constraints;

        @VisibleForTesting
        final int[] requiredConstraints;

        JobType(int periodSeconds, int[] constraints, int[] requiredConstraints) {
            this.periodSeconds = periodSeconds;
            this.constraints = constraints;
            this.requiredConstraints = requiredConstraints;
        }

        public final String getJobTag() {
            return "gallevo_" + name();
        }

        public final String getRequiredJobTag() {
            return "gallevo_required_" + name();
        }

        /**
         * Returns null for tags without a known prefix, or for names that are not a JobType. A
         * null tag throws a NullPointerException.
         */
        @Nullable
        public static JobType fromTag(String tag) {
            try {
                if (tag.startsWith("gallevo_required_")) {
                    // 17 is the length of "gallevo_required_". That prefix is checked first
                    // because it also starts with "gallevo_".
                    return valueOf(tag.substring(17));
                } else if (tag.startsWith("gallevo_")) {
                    // 8 is the length of "gallevo_".
                    return valueOf(tag.substring(8));
                }
            } catch (IllegalArgumentException ignored) { }
            return null;
        }
    }

    @SuppressLint("StaticFieldLeak")
    private static JobScheduler instance = null;

    /**
     * Holds the types marked cancelled by cancelAll. JobExecutionRunnable does not reschedule
     * these, and scheduling a type removes it again.
     */
    EnumSet<JobType> cancelledTypes = EnumSet.noneOf(JobType.class);

    public Context context;

    public final GallevoSharedPreferences settings;
    final FirebaseJobDispatcher dispatcher;

    /**
     * Synchronized so that concurrent first calls create only one instance. Later calls ignore
     * their context argument.
     */
    @AnyThread
    public synchronized static JobScheduler getInstance(Context context) {
        if (instance == null) {
            Context appContext = context.getApplicationContext();
            GallevoSharedPreferences gallevoSharedPreferences = GallevoSharedPreferences.getInstance(appContext);
            Driver gcmDriver = new GooglePlayDriver(appContext);
            FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(gcmDriver);
            instance = new JobScheduler(appContext, dispatcher, gallevoSharedPreferences);
        }
        return instance;
    }

    @AnyThread
    @VisibleForTesting
    private JobScheduler(Context context, FirebaseJobDispatcher dispatcher, GallevoSharedPreferences settings) {
        this.context = context;
        this.settings = settings;
        this.dispatcher = dispatcher;
    }

    /**
     * Forwards a job request of the given JobType. If {@code now} is false, the job will only be scheduled once the periodicity has been
     * satisfied. Calls to this method will replace all requests of the same type that have not yet executed.
     */
    public final void schedule(final JobType type, boolean now) {
        scheduleWithExtras(type, now, new Bundle());
    }

    @VisibleForTesting
    private void scheduleWithExtras(final JobType type, boolean now, @NonNull final Bundle extras) {
        // Calculate time remaining before job is scheduled to run
        int secondsRemainingBeforeNext = now ? 0 : getRemainingSeconds(type);

        // Schedule the required job; it triggers immediately when no time remains
        scheduleJob(buildRequiredJob(type, secondsRemainingBeforeNext, extras));

        // When the required job is delayed, also schedule the regular recurring job
        if (secondsRemainingBeforeNext != 0) {
            scheduleJob(buildRegularJob(type, extras));
        }

        // Clear the cancelled mark of this type
        cancelledTypes.remove(type);
    }

    /**
     * Stamps the job's extras with the scheduling time and dispatches the job.
     */
    public final void scheduleJob(final Job job) {
        // The timestamp is written into the same Bundle the job carries, so it is set before
        // dispatch.
        Bundle extras = job.getExtras();
        if (extras != null) {
            extras.putLong("scheduledTimestamp", Clock.getTimestamp());
        }

        // Dispatch on the main thread
        HandlerUtils.postToMainThread(new Runnable() {
            @Override
            public void run() {
                dispatcher.schedule(job);
            }
        });
    }

    /**
     * Cancels the jobs of every JobType and marks every type as cancelled.
     */
    public final void cancelAll() {
        // Collect the regular and required tags of every job type
        JobType[] types = JobType.values();
        // The tags are laid out as pairs, each type's regular tag followed by its required tag.
        // With five types this gives 10 entries.
        String[] tags = new String[types.length * 2];
        for (int i = 0; i < types.length; i++) {
            tags[i * 2] = types[i].getJobTag();
            tags[i * 2 + 1] = types[i].getRequiredJobTag();
            // Mark this type as cancelled
            cancelledTypes.add(types[i]);
        }

        // Cancel all jobs with these tags
        cancelJobs(tags);
    }

    /**
     * Cancels all Gallevo job tasks matching the provided tags.
     *
     * @param tags tags of job tasks to cancel
     */
    public final void cancelJobs(final String... tags) {
            // The tags are cancelled on the main thread, in the same order as scheduled jobs are
            // posted.
            HandlerUtils.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < tags.length; i++) {
                        dispatcher.cancel(tags[i]);
                    }
                }
            });
    }

    /**
     * @return number of seconds remaining before next execution of the specified JobType
     */
    private int getRemainingSeconds(JobType type) {
        long lastTimestamp;
        switch (type) {
            case UPLOAD:
                lastTimestamp = settings.getLastUploadJobTimestamp();
                break;
            case CLEANUP:
                lastTimestamp = settings.getLastCleanupJobTimestamp();
                break;
            case LAME_DUCK_WATERMARK:
                lastTimestamp = settings.getLastLameDuckWatermarkTimestamp();
                break;
            case KILL_SWITCH_POLLER:
                lastTimestamp = settings.getLastAuthenticationSuccessTimestamp();
                break;
            case RESET_CONNECTIONS:
                lastTimestamp = settings.getLastResetConnectionsTimestamp();
                break;
            default:
                // An unknown type counts from -1, which in practice makes the remaining time zero.
                lastTimestamp = -1;
                break;
        }
        long msElapsed = Clock.getTimestamp() - lastTimestamp;
        int period = type.periodSeconds;
        // Example: a period of 3600 with 1,000,000 ms elapsed gives 1000 seconds elapsed and 2600
        // left.
        long secondsLeft = period - (int) (msElapsed / 1000);
        // The result is clamped to [0, period], so a last timestamp in the future cannot give more
        // than one period.
        return secondsLeft > 0 ? (int) Math.min(period, secondsLeft) : 0;
    }

    /**
     * Builds the recurring job for the given JobType under its regular tag.
     */
    @NonNull
    @VisibleForTesting
    final Job buildRegularJob(JobType type, Bundle extras) {
        return buildJob(type.getJobTag(), type.constraints, type.periodSeconds, -1, extras);
    }

    /**
     * Builds the job for the given JobType under its required tag, with twice the type's period as its window.
     *
     * @param offset seconds until the job triggers; zero triggers it now, a negative value makes the job recurring
     */
    @NonNull
    @VisibleForTesting
    final Job buildRequiredJob(JobType type, int offset, Bundle extras) {
        // The window is twice the period, so with offset -1 UPLOAD recurs in a window of 6480 to
        // 7920 seconds.
        return buildJob(type.getRequiredJobTag(), type.requiredConstraints, 2 * type.periodSeconds, offset, extras);
    }

    /**
     * Use {@link JobScheduler#buildRequiredJob} or {@link JobScheduler#buildRegularJob}
     * Builds an internal job for certain Gallevo tasks. A positive {@code offsetSeconds} replaces the period as the center of the
     * trigger window, zero triggers the job now, and a negative value makes the job recurring.
     *
     * @param tag A string identifying the job
     * @param constraints Job constraints
     * @param periodSeconds Center of the execution window, which spans 10 percent either side
     * @param offsetSeconds How long to wait before the job is first eligible
     * @return new Job instance
     */
    @NonNull
    public final Job buildJob(String tag, int[] constraints, int periodSeconds, int offsetSeconds, Bundle extras) {
        if (offsetSeconds > 0) {
            periodSeconds = offsetSeconds;
        }

        // The window spans 90% to 110% of the center. For 3600 seconds that is 3240 to 3960. A
        // value of 900 gives 810 to 990.
        JobTrigger trigger = (offsetSeconds == 0) ? Trigger.NOW : Trigger.executionWindow((int) (periodSeconds * 0.9), (int) (periodSeconds * 1.1));

        return dispatcher.newJobBuilder()
                .setTag(tag)
                .setService(GallevoJobService.class)
                .setRecurring(offsetSeconds < 0)
                .setConstraints(constraints)
                .setExtras(extras)
                .setTrigger(trigger)
                .setReplaceCurrent(true)
                .build();
    }
}
