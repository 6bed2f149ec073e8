/*
 * Reports the storage the SDK uses for the current driver: the database file size, the size of
 * each log level's directory and their sum. It handles no events and keeps no file, so each
 * takeJson call measures the disk afresh.
 */
package com.gallevo.sdk.config;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class DiskUsageMetricGenerator extends MetricGenerator {

  private Context context;

  DiskUsageMetricGenerator(Context context) {
    this.context = context;
  }

  @Override
  final List<String> getActions() {
    return Collections.emptyList();
  }

  @Override
  final UsageSource getMetricType() {
    return UsageSource.StorageUsage;
  }

  @Override
  public final void onIntent(Intent intent) {
  }

  @Override
  public final void deleteMetricFile() {
  }

  /**
   * Obtains DB Size, logging directory size, and total SDK storage size
   */
  @Override
  final @Nullable JSONObject takeJson() {
    final String driverId = GallevoSharedPreferences.getInstance(context).getDriverId();
    final long dbSizeBytes = getSizeBytes(DataStore.getDatabaseFile(context, driverId));

    final JSONObject logSizeBytes = new JSONObject();
    long totalLogSizeBytes = 0;

    // Each LogLevel gets its own entry under logSizeBytes, and its size counts towards the total
    // even if adding the entry fails; with a 2000-byte database and log directories of 300 and 700
    // bytes, totalSizeBytes is 3000.
    for (LogLevel level : LogLevel.values()) {
      final long fileSizeBytes = getSizeBytes(LogFileManager.getLogLevelDir(context, driverId, level));
      try {
        logSizeBytes.put(level.name(), fileSizeBytes);
      } catch (JSONException e) {
        GallevoLogger.log("DiskUsageMetricGenerator", "finalizeMetric",
            "JsonException: " + e.getMessage());
      }
      totalLogSizeBytes += fileSizeBytes;
    }

    final long totalSizeBytes = totalLogSizeBytes + dbSizeBytes;

    try {
      final JSONObject jsonObject = new JSONObject();
      jsonObject.put("totalSizeBytes", totalSizeBytes);
      jsonObject.put("dbSizeBytes", dbSizeBytes);
      jsonObject.put("logSizeBytes", logSizeBytes);
      return jsonObject;
    } catch (JSONException e) {
      GallevoLogger.log("DiskUsageMetricGenerator", "finalizeMetric",
          "Error occurred while obtaining the size of the DB on Phone: %s", e.getMessage());
      return null;
    }
  }

  /**
   * An IllegalArgumentException from IoUtils.getSize is counted as zero bytes, so one unmeasurable
   * path does not stop the report.
   */
  private static long getSizeBytes(File file) {
    try {
      return IoUtils.getSize(file);
    } catch (IllegalArgumentException e) {
      return 0;
    }

  }

}
