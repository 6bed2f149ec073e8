/*
 * Keeps a running count, average and total of wake lock durations, updating them from each
 * wake_lock_event intent. After every change it saves them to the gallevo_cpu_metrics file, so
 * they survive a restart. The constructor reloads the saved values, and takeJson hands back the
 * saved file contents and restarts the counters at zero.
 */
package com.gallevo.sdk.config;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers wake lock events and calculates summary metrics for CPU usage.
 */
public final class CpuMetricGenerator extends MetricGenerator {

  private static final List<String> eventTypes;

  static {
    eventTypes = Collections.singletonList("wake_lock_event");
  }

  private Context context;
  private int numAcquisitions;
  private long averageDuration;
  private long totalDuration;

  private void writeToFile() {
    final JSONObject metrics = new JSONObject();
    try {
      metrics.put("numAcquisitions", numAcquisitions);
      metrics.put("averageDuration", averageDuration);
      metrics.put("totalDuration", totalDuration);
    } catch (JSONException e) {
      GallevoLogger.log("CPUMetricGenerator", "writeToFile",
          "Unable to add CPU metric fields to file: " + e.getMessage());
      return;
    }

    try {
      FileStorageUtil.writeBytes(context, "gallevo_cpu_metrics",
          metrics.toString().getBytes());
    } catch (IOException ex) {
      GallevoLogger.log("CPUMetricGenerator", "writeToFile",
          "Unable to write cpu metric to file: " + ex.getMessage());
    }
  }

  /**
   * Deletes the metric file.
   */
  @Override
  final void deleteMetricFile() {
    final File file = new File(IoUtils.getSdkDirectory(context), "gallevo_cpu_metrics");
    if (!file.delete()) {
      GallevoLogger.warn("CPUMetricGenerator", "deleteMetricFile", "Unable to delete file: " +
          file.getName());
    }
  }

  CpuMetricGenerator(Context context) {
    this.context = context;
    // Migration runs before the read so that a legacy copy of the file is picked up.
    FileStorageUtil.migrateLegacyFile(context, "gallevo_cpu_metrics");
    final JSONObject metrics =
        FileStorageUtil.readJson(this.context, "gallevo_cpu_metrics");

    // With no saved metrics the counters keep their default of zero.
    if (metrics == null) {
      return;
    }

    try {
      this.numAcquisitions = metrics.getInt("numAcquisitions");
      this.averageDuration = metrics.getLong("averageDuration");
      this.totalDuration = metrics.getLong("totalDuration");
    } catch (JSONException e) {
      GallevoLogger.log("CPUMetricGenerator", "loadGeneratorFields",
          "Couldn't retrieve CPU metrics from file " + e.getMessage());
    }
  }

  @Override
  final List<String> getActions() {
    return eventTypes;
  }

  @Override
  final UsageSource getMetricType() {
    return UsageSource.CPU;
  }

  @Override
  final void onIntent(Intent intent) {
    if (intent.getAction().equals("wake_lock_event")) {
      long duration = intent.getLongExtra("wake_lock_duration", 0);

      this.numAcquisitions++;
      // The average uses the new total before totalDuration itself is updated; with 2 prior wake
      // locks totalling 300 ms and a new one of 100 ms, numAcquisitions becomes 3 and
      // averageDuration is 400 / 3 = 133 by integer division.
      this.averageDuration = (this.totalDuration + duration) / this.numAcquisitions;
      this.totalDuration = this.totalDuration + duration;

      writeToFile();
    }
  }

  @Override
  final JSONObject takeJson() {
    // The file is read before the reset below, so the returned object holds everything gathered
    // since the previous take; the zeroed values are then written back for the next period.
    final JSONObject metrics =
        FileStorageUtil.readJson(this.context, "gallevo_cpu_metrics");

    this.numAcquisitions = 0;
    this.averageDuration = 0;
    this.totalDuration = 0;

    writeToFile();

    return metrics;
  }

}
