/*
 * Starts an upload run right away on the given executor and also asks the job scheduler for an
 * upload job.
 */
package com.gallevo.sdk.config;

import android.content.Context;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Class to schedule the uploads on a background executor and through the job scheduler.
 */
public final class UploadScheduler {

    public static void scheduleIfEnabled(final Context context,
            ScheduledExecutorService backgroundExecutorService) {
        final SdkConfig sdkConfig = GallevoSharedPreferences.getInstance(context)
                .getSdkConfig();
        // Nothing is scheduled while no per-type upload config is set.
        if (sdkConfig.upload.enabledTypesUploadConfig != null) {
            scheduleUpload(context, backgroundExecutorService);
        }
    }

    public static void scheduleUpload(final Context context,
            ScheduledExecutorService backgroundExecutorService) {
        if (!backgroundExecutorService.isShutdown()) {
            // Runs with zero delay; the last upload job time is stored only when runJob returns 0.
            backgroundExecutorService.schedule(new Runnable() {
                @Override
                public void run() {
                    int result = new UploaderTask(context).runJob();
                    if (result == 0) {
                        GallevoSharedPreferences.getInstance(context)
                                .setLastUploadJobTimestamp(Clock.getTimestamp());
                    }
                }
            }, 0, TimeUnit.SECONDS);
        }

        // Checked separately from the executor, so the job is still requested after the executor
        // has shut down, unless the test flag disables it.
        if (!UploaderTask.testUploadDisabled) {
            JobScheduler.getInstance(context).schedule(JobScheduler.JobType.UPLOAD, true);
        }
    }
}
