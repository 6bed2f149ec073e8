/*
 * Aggregates completed-job reports, delivered as "job_event" intents, into one JSON object keyed
 * by lower-cased job tag. Each tag entry holds a run count and an average latency per job kind
 * (Required, Preferred or Immediate), plus a running sum of execution time across all kinds. The
 * object is written to a file after each update and reloaded by the constructor. takeJson turns
 * the summed execution time into an average, returns the object, and starts a new empty object
 * both in memory and on disk.
 */
package com.gallevo.sdk.config;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class JobSchedulerMetricGenerator extends MetricGenerator {

    private static final String METRIC_FILE_NAME = "gallevo_job_scheduler_metric_file";
    /**
     * A tag with this prefix also starts with JOB_TAG_PREFIX, which is why onIntent tests this one
     * first.
     */
    private static final String REQUIRED_JOB_TAG_PREFIX = "gallevo_required_";
    private static final String JOB_TAG_PREFIX = "gallevo_";

    private static final List<String> jobEventActions = Collections.singletonList(
            "job_event"
    );

    private final Context appContext;
    private JSONObject metrics;

    /**
     * A write failure is only logged; the in-memory metrics stay and are written again at the next
     * update.
     */
    private static void writeMetrics(Context context, JSONObject metrics) {
        try {
            FileStorageUtil.writeBytes(context, METRIC_FILE_NAME,
                                       metrics.toString().getBytes());
        } catch (IOException e) {
            ErrorReporter.noOp();
            GallevoLogger.error("JobSchedulerMetricGenerator", "flushMetricsToFile", "Failed to write job scheduler metrics");
        }
    }

    @Override
    final void deleteMetricFile() {
        File metricFile = new File(IoUtils.getSdkDirectory(appContext), METRIC_FILE_NAME);
        if (!metricFile.delete()) {
            GallevoLogger.debug("JobSchedulerMetricGenerator", "deleteMetricFile", "Unable to delete file: " + metricFile.getName());
        }
    }

    JobSchedulerMetricGenerator(final Context context) {
        appContext = context;

        FileStorageUtil.migrateLegacyFile(context, JobSchedulerMetricGenerator.METRIC_FILE_NAME);

        JSONObject jsonMetrics =
                    FileStorageUtil.readJson(context, JobSchedulerMetricGenerator.METRIC_FILE_NAME);
        // A missing or unreadable file starts the generator with an empty object.
        metrics = jsonMetrics != null ? jsonMetrics : new JSONObject();
    }

    @Override
    final List<String> getActions() {
        return jobEventActions;
    }

    @Override
    final UsageSource getMetricType() {
        return UsageSource.JobScheduler;
    }

    /**
     * Builds the intent that onIntent consumes; the extra names here must match the ones read
     * there.
     */
    public static Intent jobEventIntent(String tag,
                                 long latency,
                                 long executionDuration,
                                 boolean isImmediate) {
        return new Intent("job_event")
                    .putExtra("tag", tag)
                    .putExtra("latency", latency)
                    .putExtra("isImmediate", isImmediate)
                    .putExtra("executionDuration", executionDuration);
    }

    @Override
    final void onIntent(Intent intent) {

        if (!"job_event".equals(intent.getAction())) {
            return;
        }

        String tag = intent.getStringExtra("tag");

        // A tag with neither prefix keeps its full text and is counted as Required.
        String jobType = "Required";
        // The "gallevo_required_" check must come first, because such tags also begin with
        // "gallevo_".
        if (tag.startsWith(REQUIRED_JOB_TAG_PREFIX)) {
            tag = tag.substring(REQUIRED_JOB_TAG_PREFIX.length());
        } else if (tag.startsWith(JOB_TAG_PREFIX)) {
            tag = tag.substring(JOB_TAG_PREFIX.length());
            jobType = "Preferred";
        }

        final String normalizedTag = tag.toLowerCase(Locale.US);
        // For example, "gallevo_Upload" loses its prefix, becomes Preferred, normalizes to
        // "upload", and is then counted as Immediate when isImmediate is true. No other tag can be
        // Immediate.
        if ("upload".equals(normalizedTag) && intent.getBooleanExtra("isImmediate", false)) {
            jobType = "Immediate";
        }

        // Missing extras count as 0, which still adds a run and pulls the averages down.
        final long latency = intent.getLongExtra("latency", 0L);
        final long executionDuration = intent.getLongExtra("executionDuration", 0L);
        try {
            JSONObject jobMetrics = metrics.optJSONObject(normalizedTag);
            if (jobMetrics == null) {
                jobMetrics = new JSONObject();
                metrics.put(normalizedTag, jobMetrics);
            }

            // The label depends on the job kind, for example "numPreferred" and
            // "averageLatencyPreferred", so the three kinds keep separate counts and latencies
            // under one tag.
            final String numLabel = "num" + jobType;
            final int numTimesRun = jobMetrics.optInt(numLabel);
            jobMetrics.put(numLabel, numTimesRun + 1);

            final String averageLatencyLabel = "averageLatency" + jobType;
            final long averageLatency = jobMetrics.optLong(averageLatencyLabel);
            // Running mean using the count from before this run. For example, 3 runs averaging 40
            // plus a run with latency 80 gives (120 + 80)/4 = 50.
            jobMetrics.put(averageLatencyLabel,
                           (averageLatency * numTimesRun + latency) / (numTimesRun + 1));


            final long averageExecutionTime = jobMetrics.optLong("averageExecutionTime");

            // The total execution time is stored here; takeJson() divides it by the number of runs.
            jobMetrics.put("averageExecutionTime", averageExecutionTime + executionDuration);

            // The whole object for every tag is rewritten on each job event.
            writeMetrics(appContext, this.metrics);

        } catch (JSONException e) {
            ErrorReporter.noOp();
            GallevoLogger.error("JobSchedulerMetricGenerator", "recordJobComplete",
                        "Unable to process metrics for job scheduler: " + e.getMessage());
        }
    }

    @Override
    final JSONObject takeJson() {
        // This is the same object the generator has been updating. The averages below are computed
        // in place, and then the field is pointed at a new object, so later events never touch the
        // returned snapshot.
        final JSONObject periodMetrics = metrics;

        Iterator<String> keys = periodMetrics.keys();

        while (keys.hasNext()) {

            String tag = keys.next();

            try {
                JSONObject childJobMetrics = periodMetrics.getJSONObject(tag);
                int numRequired = childJobMetrics.optInt("numRequired", 0);
                int numPreferred = childJobMetrics.optInt("numPreferred", 0);
                int numImmediate = childJobMetrics.optInt("numImmediate", 0);
                // Execution time is shared by all kinds, so the divisor is the sum of the three
                // run counts. For example, 2 Required and 1 Preferred runs with a stored sum of
                // 900 give an average of 300.
                int numJobsRun = numRequired + numPreferred + numImmediate;

                // Checking the count first avoids dividing by zero for a tag entry that has no
                // recorded runs.
                if (numJobsRun > 0 && childJobMetrics.has("averageExecutionTime")) {
                    long totalExecutionTime = childJobMetrics.getLong("averageExecutionTime");
                    childJobMetrics.put("averageExecutionTime", totalExecutionTime / numJobsRun);
                }

            } catch (JSONException e) {
                // An entry that is not a JSON object is logged and returned unchanged.
                GallevoLogger.error("JobSchedulerMetricGenerator", "calculateAverageExecutionTimeCounts",
                            "unable to extract json object for job type: " + e.getMessage());
            }
        }

        // Unlike the other generators, this returns an empty object rather than null when no jobs
        // ran, so the caller still stores a payload.
        this.metrics = new JSONObject();
        writeMetrics(appContext, this.metrics);

        return periodMetrics;
    }
}
