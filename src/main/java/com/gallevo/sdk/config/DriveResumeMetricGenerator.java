/*
 * Keeps resume statistics for each label, a count and a running average, built from drive resume
 * events. Each drive_resumes_event intent updates the entry for its label. The whole map is then
 * rewritten to gallevo_DriveResumesMetricFile as a JSON object keyed by label. The constructor
 * rebuilds the map from that file, or writes an empty one if there is none, and takeJson returns
 * the file contents and resets the map for the next period.
 */
package com.gallevo.sdk.config;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers drive resume events to update metrics.
 */
public final class DriveResumeMetricGenerator extends MetricGenerator {

  private static final List<String> eventTypes;

  static {
    eventTypes = Collections.singletonList("drive_resumes_event");
  }

  private Context context;
  /**
   * Maps a resume event label to its metric; it is replaced by a new empty map on every reset.
   */
  private Map<String, DriveResumeMetric> resumeMetrics;

  final static class DriveResumeMetric {
    int numResumes;
    long averageMissedDuration;

    private DriveResumeMetric() {
      this.numResumes = 0;
      this.averageMissedDuration = 0;
    }

    /**
     * If a field is missing, the JSON exception is logged and the fields not yet read stay zero.
     */
    public DriveResumeMetric(JSONObject json) {
      try {
        this.numResumes = json.getInt("numResumes");
        this.averageMissedDuration = json.getLong("averageMissedDuration");
      } catch (JSONException ex) {
        GallevoLogger.log("DriveResumesMetrics", "<init>",
                "Couldn't extract field from JSON object when creating metric: " + ex.getMessage());
      }
    }

    public JSONObject toJson() {
      JSONObject json = new JSONObject();
      try {
        json.put("numResumes", this.numResumes);
        json.put("averageMissedDuration", this.averageMissedDuration);
        return json;
      } catch (JSONException ex) {
        GallevoLogger.log("DriveResumesMetrics", "toJson",
                "Exception occurred when trying to convert DriveResumes metrics to JSON: " + ex.getMessage());
        return null;
      }
    }
  }

  private void writeToFile() {
    JSONObject metrics = new JSONObject();
    for (String metricName : resumeMetrics.keySet()) {
      JSONObject json = resumeMetrics.get(metricName).toJson();

      // A metric that fails to convert stops the whole write, leaving the file as it was.
      if (json == null) {
        return;
      }

      try {
        metrics.put(metricName, json);
      } catch (JSONException ex) {
        GallevoLogger.log("DriveResumeMetricGenerator", "writeToFile", "Couldn't store metrics for: " + metricName + ": " + ex.getMessage());
      }
    }

    try {
      FileStorageUtil.writeBytes(this.context, "gallevo_DriveResumesMetricFile",
          metrics.toString().getBytes());
    } catch (FileNotFoundException ex) {
      GallevoLogger.log("DriveResumeMetricGenerator", "writeToFile", "Error opening driver resumes metric file: " + ex.getMessage());
    } catch (IOException ex) {
      GallevoLogger.log("DriveResumeMetricGenerator", "writeToFile", "Unable to close driver resumes metric output stream: " + ex.getMessage());
    }
  }

  /**
   * Deletes the metric file.
   */
  @Override
  final void deleteMetricFile() {
    final File file =
        new File(IoUtils.getSdkDirectory(this.context), "gallevo_DriveResumesMetricFile");

    if (!file.delete()) {
      GallevoLogger.warn("DriveResumeMetricGenerator", "deleteMetricFile",
          "Unable to delete file: " + file.getName());
    }
  }

  public DriveResumeMetricGenerator(Context context) {
    this.context = context;
    FileStorageUtil.migrateLegacyFile(context, "gallevo_DriveResumesMetricFile");
    this.resumeMetrics = new HashMap<String, DriveResumeMetric>();
    final File metricFile =
        new File(IoUtils.getSdkDirectory(this.context), "gallevo_DriveResumesMetricFile");

    // With no file yet, reset creates it holding an empty JSON object.
    if (!metricFile.exists()) {
      this.reset();
      return;
    }

    JSONObject metrics = this.readFromFile();

    // An unreadable file leaves the map empty and does not rewrite the file.
    if (metrics == null) {
      return;
    }

    try {
      Iterator<String> keys = metrics.keys();

      while (keys.hasNext()) {
        String resumeEvent = keys.next();
        JSONObject jsonObject = metrics.getJSONObject(resumeEvent);
        this.resumeMetrics.put(resumeEvent, new DriveResumeMetric(jsonObject));
      }
    } catch (JSONException ex) {
      GallevoLogger.log("DriveResumeMetricGenerator", "loadGeneratorFields",
          "Error occurred extracting driver resumes metric field from JSON: " + ex.getMessage());
    }
  }

  @Override
  public final List<String> getActions() {
    return eventTypes;
  }

  @Override
  public final UsageSource getMetricType() {
    return UsageSource.DriveResume;
  }

  @Override
  public final void onIntent(Intent intent) {
    if (intent.getAction().equals("drive_resumes_event")) {
      ResumeEvent resumeEvent = intent.getParcelableExtra(
          "drive_resumes_event");

      // The first event for a label creates its metric with a zero count and a zero average.
      if (!this.resumeMetrics.containsKey(resumeEvent.label)) {
        this.resumeMetrics.put(resumeEvent.label, new DriveResumeMetric());
      }

      DriveResumeMetric metrics = this.resumeMetrics.get(resumeEvent.label);
      metrics.numResumes++;
      // A running mean over all resumes for the label, taking the event's timestamp field as the
      // new value: with a previous average of 100 over 1 resume and a new value of 400, numResumes
      // becomes 2 and the average becomes (100 * 1 + 400) / 2 = 250; integer division drops any
      // remainder.
      metrics.averageMissedDuration = (metrics.averageMissedDuration * (metrics.numResumes - 1) +
          resumeEvent.timestamp) / metrics.numResumes;
      this.writeToFile();
    }
  }

  @Override
  public final JSONObject takeJson() {
    // Reading before the reset means the caller receives the statistics gathered since the last
    // take, while the file is overwritten with an empty object.
    final JSONObject metrics = this.readFromFile();

    // Reset
    this.reset();

    return metrics;
  }

  private void reset() {
    this.resumeMetrics = new HashMap<String, DriveResumeMetric>();
    this.writeToFile();
  }

  private JSONObject readFromFile() {
    return FileStorageUtil.readJson(this.context, "gallevo_DriveResumesMetricFile");
  }
}
