package com.gallevo.sdk.config;

import com.firebase.jobdispatcher.JobParameters;

/**
 * Reschedules the jobs of a job type after one of its jobs has run.
 */

final public class JobExecutionRunnable implements Runnable {

    final JobParameters job;
    final JobScheduler scheduler;
    final JobScheduler.JobType jobType;
    final boolean required;

    public JobExecutionRunnable(JobScheduler scheduler, JobScheduler.JobType jobType, boolean required, JobParameters job) {
        this.scheduler = scheduler;
        this.jobType = jobType;
        this.required = required;
        this.job = job;
    }

    @Override
    public final void run() {
        // A type marked cancelled by cancelAll is not rescheduled.
        if (scheduler.cancelledTypes.contains(jobType)) {
            return;
        }

        if (required) {
            // Reschedule the regular job of this type
            scheduler.scheduleJob(scheduler.buildRegularJob(jobType, job.getExtras()));

            // A recurring job keeps its own schedule
            if (job.isRecurring()) {
                return;
            }
        }

        // Schedule the required job again as a recurring job
        scheduler.scheduleJob(scheduler.buildRequiredJob(jobType, -1, job.getExtras()));
    }

}
