/*
 * Tracks GPS usage for each source and label: a count, an average duration and an average number
 * of points, plus one overall duration total. Each gps_usage_event intent updates the entry for
 * the event's state name and detail and also that source's "total" entry. It then rewrites the
 * whole structure to gallevo_gpsUsageMetricFile. The constructor rebuilds the maps from that file
 * or writes an empty one, and takeJson returns the saved contents and resets everything.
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
 * Registers gps usage events to update metrics.
 *
 * Calculates gps usage count and average duration for each source / label combination.
 */
public final class GpsUsageMetricGenerator extends MetricGenerator {

  private static final List<String> eventTypes;

  static {
    eventTypes = Collections.singletonList("gps_usage_event");
  }

  private Context context;
  /**
   * The outer key is the event state name and the inner key is the event detail; each source
   * created in onIntent also carries a "total" entry that covers all its labels.
   */
  private Map<String, Map<String, GpsUsageMetric>> gpsMetrics;
  /**
   * Sum of every event duration since the last reset, stored in the file under the top-level
   * "totalDuration" key beside the source objects.
   */
  private long totalDuration = 0;

  static final class GpsUsageMetric {
    int count;
    long averageDuration;
    int averageNumPoints;

    public GpsUsageMetric() {
      this.count = 0;
      this.averageDuration = 0;
      this.averageNumPoints = 0;
    }

    /**
     * A missing field is logged and leaves the fields not yet read at zero.
     */
    public GpsUsageMetric(JSONObject json) {
      try {
        this.count = json.getInt("count");
        this.averageDuration = json.getLong("averageDuration");
        this.averageNumPoints = json.getInt("averageNumPoints");
      } catch (JSONException ex) {
        GallevoLogger.log("GpsUsageMetrics", "<init>",
            "Couldn't extract field from JSON object when creating metric: " + ex.getMessage());
      }
    }

    public JSONObject toJson() {
      JSONObject json = new JSONObject();
      try {
        json.put("count", this.count);
        json.put("averageDuration", this.averageDuration);
        json.put("averageNumPoints", this.averageNumPoints);
        return json;
      } catch (JSONException ex) {
        GallevoLogger.log("GpsUsageMetrics", "toJson",
            "Exception occurred when trying to convert gpsUsage metrics to JSON: " +
                ex.getMessage());
        return null;
      }
    }

    /**
     * Both averages are running means with integer division: from count 2, averageDuration 100 and
     * averageNumPoints 10, an event of duration 400 with 40 points gives count 3, averageDuration
     * (200 + 400) / 3 = 200 and averageNumPoints (20 + 40) / 3 = 20.
     */
    public void update(DetectionEventLogger event) {
      this.count++;
      this.averageDuration =
          (this.averageDuration * (this.count - 1) + event.duration) / this.count;
      this.averageNumPoints =
          (this.averageNumPoints * (this.count - 1) + event.gpsPointCount) / this.count;
    }
  }

  /**
   * The output holds one JSON object per source, each holding one object per label, plus the
   * totalDuration number at the top level.
   */
  private void writeToFile() {
    JSONObject metrics = new JSONObject();
    for (String source : gpsMetrics.keySet()) {
      Map<String, GpsUsageMetric> labelMetrics = gpsMetrics.get(source);
      JSONObject sourceJson = new JSONObject();
      for (String label : labelMetrics.keySet()) {
        JSONObject json = labelMetrics.get(label).toJson();
        // One metric that fails to convert abandons the whole write, so the file keeps its
        // previous contents.
        if (json == null) {
          return;
        }
        try {
          sourceJson.put(label, json);
        } catch (JSONException ex) {
          GallevoLogger.log("GpsUsageMetricGenerator", "writeToFile", "Couldn't store metrics for: " +
              label + ": " + ex.getMessage());
        }
      }
      try {
        metrics.put(source, sourceJson);
      } catch (JSONException ex) {
        GallevoLogger.log("GpsUsageMetricGenerator", "writeToFile", "Couldn't store metrics for: " +
            source + ": " + ex.getMessage());
      }
    }

    try {
      metrics.put("totalDuration", totalDuration);
      FileStorageUtil.writeBytes(this.context, "gallevo_gpsUsageMetricFile",
          metrics.toString().getBytes());
    } catch (FileNotFoundException ex) {
      GallevoLogger.log("GpsUsageMetricGenerator", "writeToFile", "Error opening gps usage metric " +
          "file: " + ex.getMessage());
    } catch (IOException ex) {
      GallevoLogger.log("GpsUsageMetricGenerator", "writeToFile", "Unable to close gps usage metric " +
          "output stream: " + ex.getMessage());
    } catch (JSONException ex) {
      GallevoLogger.log("GpsUsageMetricGenerator", "writeToFile", "Couldn't store metrics for: " +
          "totalDuration" + ": " + ex.getMessage());
    }
  }

  /**
   * Deletes the metric file.
   */
  @Override
  final void deleteMetricFile() {
    final File file =
        new File(IoUtils.getSdkDirectory(this.context), "gallevo_gpsUsageMetricFile");
    if (!file.delete()) {
      GallevoLogger.warn("GpsUsageMetricGenerator", "deleteMetricFile", "Unable to delete file: " +
          file.getName());
    }
  }

  public GpsUsageMetricGenerator(Context context) {
    this.context = context;
    FileStorageUtil.migrateLegacyFile(context, "gallevo_gpsUsageMetricFile");
    this.gpsMetrics = new HashMap<String, Map<String, GpsUsageMetric>>();
    final File metricFile =
        new File(IoUtils.getSdkDirectory(this.context), "gallevo_gpsUsageMetricFile");
    if (!metricFile.exists()) {
      this.reset();
      return;
    }

    JSONObject metrics = this.readFromFile();
    if (metrics == null) {
      return;
    }

    try {
      Iterator<String> keys = metrics.keys();
      while (keys.hasNext()) {
        String gpsSource = keys.next();
        // The totalDuration key is read as the overall sum; every other key is treated as a source
        // object whose keys are labels.
        if (gpsSource.equals("totalDuration")) {
          this.totalDuration = metrics.getLong("totalDuration");
        } else {
          Map<String, GpsUsageMetric> gpsMetric = new HashMap<String, GpsUsageMetric>();
          JSONObject jsonObject = metrics.getJSONObject(gpsSource);
          Iterator<String> gpsMetricKeys = jsonObject.keys();
          while (gpsMetricKeys.hasNext()) {
            String metricType = gpsMetricKeys.next();
            gpsMetric.put(metricType, new GpsUsageMetric(jsonObject.getJSONObject(metricType)));
          }
          this.gpsMetrics.put(gpsSource, gpsMetric);
        }
      }
    } catch (JSONException ex) {
      GallevoLogger.log("GpsUsageMetricGenerator", "loadGeneratorFields", "Error occurred extracting" +
          " gps usage metric field from JSON: " + ex.getMessage());
    }
  }

  @Override
  public final List<String> getActions() {
    return eventTypes;
  }

  @Override
  public final UsageSource getMetricType() {
    return UsageSource.GpsUsage;
  }

  @Override
  public final void onIntent(Intent intent) {
    if (intent.getAction().equals("gps_usage_event")) {
      DetectionEventLogger event = intent.getParcelableExtra("gps_usage_event");
      // A new source starts with an entry for this event's detail and a "total" entry, while a
      // known source gains a detail entry only when the detail is new, so both lookups below find
      // a metric.
      if (!this.gpsMetrics.containsKey(event.state.name())) {
        Map<String, GpsUsageMetric> metricMap = new HashMap<String, GpsUsageMetric>();
        metricMap.put(event.detail, new GpsUsageMetric());
        metricMap.put("total", new GpsUsageMetric());
        this.gpsMetrics.put(event.state.name(), metricMap);
      } else {
        Map<String, GpsUsageMetric> metric = this.gpsMetrics.get(event.state.name());
        if (!metric.containsKey(event.detail)) {
          metric.put(event.detail, new GpsUsageMetric());
        }
      }

      Map<String, GpsUsageMetric> metric = this.gpsMetrics.get(event.state.name());
      // Because both the label entry and the "total" entry are updated, "total" counts every event
      // of the source; for a source with events labelled a and b, total.count equals a.count plus
      // b.count.
      metric.get(event.detail).update(event);
      metric.get("total").update(event);

      this.totalDuration += event.duration;

      this.writeToFile();
    }
  }

  @Override
  public final JSONObject takeJson() {
    // The file is read before the reset so the caller gets the period just ended; reset then
    // clears the maps and totalDuration and writes the empty state.
    final JSONObject metrics = this.readFromFile();
     // Reset
    this.reset();
    return metrics;
  }

  private void reset() {
    this.gpsMetrics = new HashMap<String, Map<String, GpsUsageMetric>>();
    this.totalDuration = 0;
    this.writeToFile();
  }

  private JSONObject readFromFile() {
    return FileStorageUtil.readJson(this.context, "gallevo_gpsUsageMetricFile");
  }
}
