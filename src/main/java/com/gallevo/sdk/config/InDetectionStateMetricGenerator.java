/*
 * Counts in-detection transitions that arrive as "in_detection_event" intents and keeps them in
 * one map that is mirrored to a JSON file in the SDK directory after every change. The map holds
 * one counter set per start-reason name, a "total" counter set fed by every event, and a "details"
 * list with one entry per transition. The constructor restores the map from the file, or writes an
 * empty file when none exists. onIntent updates the map and rewrites the file. takeJson hands back
 * the file contents and then empties both the map and the file, so each reporting period starts
 * from zero.
 */
package com.gallevo.sdk.config;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds metrics for transitions that happen in the inDetection state
 */
public final class InDetectionStateMetricGenerator extends MetricGenerator {

    /**
     * Every file operation goes through this name, resolved against the SDK directory.
     */
    private static final String METRIC_FILE_NAME = "gallevo_inDetectionStateMetricFile";

    private static final List<String> actionNames = Collections.singletonList("in_detection_event");

    private Context appContext;
    /**
     * The key "details" maps to an ArrayList of DetailMetric and every other key maps to an
     * InDetectionCounters. Loading, recording and writing all branch on that key, so a new kind of
     * entry needs handling in all three places.
     */
    private Map<String, Object> metricsByState;

    public InDetectionStateMetricGenerator(Context context) {
        appContext = context;

        // The migration runs before the existence check, so a file moved by the migration is
        // treated as existing state and not overwritten by a reset.
        FileStorageUtil.migrateLegacyFile(context, InDetectionStateMetricGenerator.METRIC_FILE_NAME);

        metricsByState = new HashMap<String, Object>();
        File metricFile = new File(IoUtils.getSdkDirectory(appContext), METRIC_FILE_NAME);
        // A missing file is replaced at once by an empty JSON object, so later reads always find a
        // file.
        if (!metricFile.exists()) {
            resetMetrics();
        } else {
            // When the file cannot be read as JSON, the map stays empty and the file is left as it
            // is until the next event rewrites it.
            JSONObject inDetectionMetricJson = readMetricFile();

            if (inDetectionMetricJson != null) {
                try {
                    Iterator<String> iter = inDetectionMetricJson.keys();
                    // The "details" array is only noted here and parsed after the loop, because
                    // its value is an array and cannot go through InDetectionCounters.
                    boolean hasDetails = false;
                    while (iter.hasNext()) {
                        String key = iter.next();
                        if (!key.equals("details")) {
                            // Each remaining key is parsed as a counter set; counter fields
                            // missing from the stored object stay at zero.
                            metricsByState.put(key, new InDetectionCounters(inDetectionMetricJson.getJSONObject(key)));
                        } else {
                            hasDetails = true;
                        }
                    }

                    if (hasDetails) {
                        JSONArray detailArr = inDetectionMetricJson.getJSONArray("details");
                        ArrayList<DetailMetric> detailMetrics = new ArrayList<>();
                        for (int i = 0; i < detailArr.length(); i++) {
                            JSONObject detailMetricObj = detailArr.getJSONObject(i);
                            detailMetrics.add(new DetailMetric(detailMetricObj));
                        }
                        metricsByState.put("details", detailMetrics);
                    }

                } catch (JSONException e) {
                    // After a parse error, the entries loaded before the error stay in the map and
                    // the rest of the file is dropped at the next write.
                    GallevoLogger.error("InDetectionStateMetricGenerator", "loadGeneratorFields",
                                "Error occurred extracting inDetectionState metric field from JSON: " + e.getMessage());
                }
            }
        }
    }

    @Override
    public final List<String> getActions() {
        return actionNames;
    }

    @Override
    public final UsageSource getMetricType() {
        return UsageSource.InDetectionState;
    }

    @Override
    public final void onIntent(Intent intent) {

        // Only this action changes state; other intents routed to this generator are ignored.
        if (intent.getAction().equals("in_detection_event")) {
            DetectionEvent eventData =
                    intent.getParcelableExtra("in_detection_event");

            // Counter sets are keyed by the start reason's constant name and created the first
            // time that reason is seen.
            if (!metricsByState.containsKey(eventData.startReason.name())) {
                metricsByState.put(eventData.startReason.name(), new InDetectionCounters());
            }
            InDetectionCounters metrics = (InDetectionCounters) metricsByState.get(eventData.startReason.name());
            metrics.record(eventData);

            // The same event is recorded a second time under "total", so "total" always sums every
            // start reason.
            if (!metricsByState.containsKey("total")) {
                metricsByState.put("total", new InDetectionCounters());
            }
            metrics = (InDetectionCounters) metricsByState.get("total");
            metrics.record(eventData);

            if (!metricsByState.containsKey("details")) {
                metricsByState.put("details", new ArrayList<DetailMetric>());
            }
            ArrayList<DetailMetric> details =
                    (ArrayList<DetailMetric>) metricsByState.get("details");
            // Every event is added to the list, including TEARDOWN transitions that record()
            // skips. The list grows until takeJson resets it.
            details.add(new DetailMetric(
                    eventData.duration,
                    eventData.nextState.name(),
                    eventData.endReason,
                    eventData.previousInVehicleConfidence,
                    eventData.currentInVehicleConfidence)
            );

            // The whole map is written out after each event, so the file always reflects every
            // event recorded so far.
            writeToFile();
        }
    }

    @Override
    final void deleteMetricFile() {
        File metricFile = new File(IoUtils.getSdkDirectory(appContext), METRIC_FILE_NAME);
        // delete() also returns false when the file does not exist, and this is logged only at
        // debug level.
        if (!metricFile.delete()) {
            GallevoLogger.debug("InDetectionStateMetricGenerator", "deleteMetricFile", "Unable to delete file: " + metricFile.getName());
        }
    }

    @Override
    public final JSONObject takeJson() {
        // The snapshot comes from the file, not from the map, so it holds the last state that
        // writeToFile managed to write. It is null when the file cannot be read.
        JSONObject inDetectionMetricJson = readMetricFile();

        // The reset follows the read, so the returned snapshot keeps this period's data while the
        // file already starts the next period empty.
        resetMetrics();
        return inDetectionMetricJson;
    }

    private JSONObject readMetricFile() {
        return FileStorageUtil.readJson(appContext, METRIC_FILE_NAME);
    }

    private void resetMetrics() {
        // A new map is created rather than cleared, so counter objects from the old period can no
        // longer be reached.
        metricsByState = new HashMap<String, Object>();

        // Report new metrics to file
        writeToFile();
    }

    private void writeToFile() {
        JSONObject outJson = new JSONObject();
        // HashMap gives no key order, so the key order in the JSON object varies between writes.
        for (String key : metricsByState.keySet()) {
            if (!key.equals("details")) {
                InDetectionCounters inDetectionCounters = (InDetectionCounters) metricsByState.get(key);
                JSONObject stateJson = inDetectionCounters.toJson();
                // Any counter set that fails to convert stops the whole write, and the file keeps
                // its previous contents.
                if (stateJson == null) {
                    // If it fails to convert to JSON, then we must be dealing with a real problem
                    return;
                }

                try {
                    outJson.put(key, stateJson);
                } catch (JSONException e) {
                    GallevoLogger.error("InDetectionStateMetricGenerator", "writeToFile",
                                "Couldn't store metrics for: " + key + ": " + e.getMessage());
                }
            } else {
                ArrayList<DetailMetric> details = (ArrayList<DetailMetric>) metricsByState.get(key);
                JSONArray detailsJson = new JSONArray();
                // If a put fails, the partly filled object is still added to the array, so an
                // entry may be missing some fields.
                for (DetailMetric metric : details) {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("duration", metric.duration);
                        obj.put("nextState", metric.nextState);
                        obj.put("nextStateReason", metric.nextStateReason);
                        obj.put("previousActivityInDriveConfidence", metric.previousActivityInDriveConfidence);
                        obj.put("currentActivityInDriveConfidence", metric.currentActivityInDriveConfidence);

                    } catch (JSONException e) {
                        GallevoLogger.error("InDetectionStateMetricGenerator", "writeToFile",
                                    "Couldn't store metrics for: " + key + ": " + e.getMessage());
                    }

                    detailsJson.put(obj);
                }

                try {
                    outJson.put(key, detailsJson);

                } catch (JSONException e) {
                    GallevoLogger.error("InDetectionStateMetricGenerator", "writeToFile",
                                "Couldn't store metrics for: " + key + ": " + e.getMessage());
                }
            }
        }

        try {
            // The bytes use the platform default charset; an opening or closing failure is only
            // logged, and the in-memory map is kept either way.
            FileStorageUtil.writeBytes(appContext, METRIC_FILE_NAME,outJson.toString().getBytes());
        } catch (FileNotFoundException e) {
            GallevoLogger.error("InDetectionStateMetricGenerator", "writeToFile",
                        "Error opening inDetectionState metric file: " + e.getMessage());
        } catch (IOException e) {
            GallevoLogger.error("InDetectionStateMetricGenerator", "writeToFile",
                        "Unable to close inDetectionState metric output stream: " + e.getMessage());
        }
    }

    /**
     * One transition out of the in-detection state: how long it lasted, the state it moved to, the
     * reason for the move, and the confidence values before and after.
     */
    final class DetailMetric {
        long duration;
        String nextState;
        String nextStateReason;
        int currentActivityInDriveConfidence;
        int previousActivityInDriveConfidence;

        /**
         * Used when loading from the file. A missing field stops extraction there, so it and the
         * fields after it keep their defaults of 0 or null.
         */
        public DetailMetric(JSONObject obj) {
            try {
                duration = obj.getLong("duration");
                nextState = obj.getString("nextState");
                nextStateReason = obj.getString("nextStateReason");
                previousActivityInDriveConfidence = obj.getInt("previousActivityInDriveConfidence");
                currentActivityInDriveConfidence = obj.getInt("currentActivityInDriveConfidence");

            } catch (JSONException e) {
                GallevoLogger.error("DetailMetrics", "<init>",
                            "Couldn't extract field from JSON object when creating metric: " + e.getMessage());
            }
        }

        /**
         * Note the argument order: previous confidence comes before current, matching the call in
         * onIntent.
         */
        public DetailMetric(long duration, String nextState, String nextStateReason, int previousActivityInDriveConfidence, int currentActivityInDriveConfidence) {
            this.duration = duration;
            this.nextState = nextState;
            this.nextStateReason = nextStateReason;
            this.previousActivityInDriveConfidence = previousActivityInDriveConfidence;
            this.currentActivityInDriveConfidence = currentActivityInDriveConfidence;
        }
    }

    /**
     * Running counts and running averages of duration and GPS point count for three groups:
     * transitions into IN_DRIVE, all other non-teardown transitions, and both combined.
     */
    static final class InDetectionCounters {

        int tripStartCount = 0;
        long tripStartAverageDuration = 0;
        int tripStartAverageNumGPSPoints = 0;

        int falseInDetectionCount = 0;
        long falseInDetectionAverageDuration = 0;
        int falseInDetectionAverageNumGPSPoints = 0;

        int totalCount = 0;
        long totalAverageDuration = 0;
        int totalAverageNumGPSPoints = 0;

        /**
         * A missing field stops extraction, so it and every field listed after it keep their
         * initial value of zero.
         */
        public InDetectionCounters(JSONObject obj) {
            try {
                tripStartCount = obj.getInt("tripStartCount");
                tripStartAverageDuration = obj.getLong("tripStartAverageDuration");
                tripStartAverageNumGPSPoints = obj.getInt("tripStartAverageNumGPSPoints");

                falseInDetectionCount = obj.getInt("falseInDetectionCount");
                falseInDetectionAverageDuration = obj.getLong("falseInDetectionAverageDuration");
                falseInDetectionAverageNumGPSPoints = obj.getInt("falseInDetectionAverageNumGPSPoints");

                totalCount = obj.getInt("totalCount");
                totalAverageDuration = obj.getLong("totalAverageDuration");
                totalAverageNumGPSPoints = obj.getInt("totalAverageNumGPSPoints");

            } catch (JSONException e) {
                GallevoLogger.error("InDetectionStateMetrics", "<init>",
                            "Couldn't extract field from JSON object when creating metric: " + e.getMessage());
            }
        }

        /**
         * Returns null on failure, and writeToFile treats that as a reason to skip the whole
         * write.
         */
        public final JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("tripStartCount", tripStartCount);
                obj.put("tripStartAverageDuration", tripStartAverageDuration);
                obj.put("tripStartAverageNumGPSPoints", tripStartAverageNumGPSPoints);

                obj.put("falseInDetectionCount", falseInDetectionCount);
                obj.put("falseInDetectionAverageDuration", falseInDetectionAverageDuration);
                obj.put("falseInDetectionAverageNumGPSPoints", falseInDetectionAverageNumGPSPoints);

                obj.put("totalCount", totalCount);
                obj.put("totalAverageDuration", totalAverageDuration);
                obj.put("totalAverageNumGPSPoints", totalAverageNumGPSPoints);

                // terminatedCount is always written as 0, because TEARDOWN transitions are never
                // counted.
                obj.put("terminatedCount", 0);

            } catch (JSONException e) {
                GallevoLogger.error("InDetectionStateMetrics", "toJson",
                            "Exception occurred when trying to convert inDetectionState metrics to JSON: " + e.getMessage());
                return null;
            }

            return obj;
        }

        public InDetectionCounters() {

        }

        /**
         * Each event lands in exactly one of the trip-start and false-detection groups and is
         * always added to the totals, unless it is a TEARDOWN.
         */
        public final void record(DetectionEvent eventData) {
            // If the state is terminate, then we do not need to calculate these metrics
            if (eventData.nextState == DetectionState.TEARDOWN) {
                return;
            }

            if (eventData.nextState == DetectionState.IN_DRIVE) {
                tripStartCount++;
                // This is a running mean with integer division. For example, count 1 with average
                // 100, followed by a 51 ms event, gives (100*1 + 51)/2 = 75, dropping the half.
                // The count is incremented first, so the divisor is never zero.
                tripStartAverageDuration = (tripStartAverageDuration * (tripStartCount - 1) + eventData.duration) / tripStartCount;
                tripStartAverageNumGPSPoints = (tripStartAverageNumGPSPoints * (tripStartCount - 1) + eventData.gpsPointCount) / tripStartCount;
            } else {
                // Any next state other than IN_DRIVE or TEARDOWN counts as a false in-detection.
                falseInDetectionCount++;
                falseInDetectionAverageDuration = (falseInDetectionAverageDuration * (falseInDetectionCount - 1) + eventData.duration) / falseInDetectionCount;
                falseInDetectionAverageNumGPSPoints = (falseInDetectionAverageNumGPSPoints * (falseInDetectionCount - 1) + eventData.gpsPointCount) / falseInDetectionCount;
            }

            // The totals use the same running-mean formula over every non-teardown event.
            totalCount++;
            totalAverageDuration = (totalAverageDuration * (totalCount - 1) + eventData.duration) / totalCount;
            totalAverageNumGPSPoints = (totalAverageNumGPSPoints * (totalCount - 1) + eventData.gpsPointCount) / totalCount;
        }
    }

}
