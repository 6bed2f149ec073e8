/*
 * Counts trip state machine transitions and keeps the counts in a JSON file in the SDK directory.
 * The constructor migrates a legacy copy of the file, then either creates an empty file or loads
 * the nested counts. onIntent increments the count for the transition's to and from states and
 * rewrites the whole file on every event. takeJson returns the file contents and then resets both
 * memory and file to empty, so each call yields only the transitions seen since the previous one.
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

public final class TripStateMachineMetricGenerator extends MetricGenerator {
    private static final List<String> TRANSITION_ACTION = Collections.singletonList(
            "trip_state_machine_transition_event");

    /**
     * The outer key is the toState name and the inner key is the fromState name. The file uses the
     * same nesting, for example {"B":{"A":{"count":2}}} for two A-to-B transitions.
     */
    private Map<String, Map<String, TransitionMetric>/* <fromState, TransitionMetric> */> transitionMetrics;

    private Context appContext;

    static final class TransitionMetric {
        /**
         * A new metric starts at 0, and onIntent increments it before it is ever written.
         */
        int count = 0;

        final JSONObject toJson() {
            JSONObject metricJson = new JSONObject();
            try {
                metricJson.put("count", count);
            } catch (JSONException e) {
                GallevoLogger.log("TSMTransitionMetrics", "toJson",
                                            "Exception occurred when trying to convert gpsUsage metrics to JSON: "
                                                    + e.getMessage());
                // A null return makes writeToFile stop before it writes the file.
                return null;
            }
            return metricJson;
        }

        private TransitionMetric() {
        }

        private TransitionMetric(JSONObject json) {
            try {
                // If "count" is missing or not an int, the error is logged and count stays 0.
                count = json.getInt("count");
            } catch (JSONException e) {
                GallevoLogger.log("TSMTransitionMetrics", "<init>",
                                            "Couldn't extract field from JSON object when creating metric: "
                                                    + e.getMessage());
            }
        }
    }

    public TripStateMachineMetricGenerator(Context context) {
        appContext = context;
        // The migration has to run before the existence check below, so a legacy copy is seen as
        // the current file.
        FileStorageUtil.migrateLegacyFile(appContext, "gallevo_TSMTransitionMetricFile");
        transitionMetrics = new HashMap<>();

        if (!new File(IoUtils.getSdkDirectory(appContext),
                      "gallevo_TSMTransitionMetricFile").exists()) {
            // Without a file, reset writes an empty JSON object, so takeJson later finds a file to
            // read.
            reset();
        } else {
            JSONObject metricJson = readMetricsFile();
            if (metricJson == null) {
                // If the file cannot be read, the map stays empty and the file is left as it is
                // until the next write replaces it.
                return;
            }

            try {
                Iterator<String> toStates = metricJson.keys();
                while (toStates.hasNext()) {
                    String toState = toStates.next();
                    Map<String, TransitionMetric> fromStateMetrics = new HashMap<>();
                    JSONObject outgoingToState = metricJson.getJSONObject(toState);

                    Iterator<String> fromStates = outgoingToState.keys();
                    while (fromStates.hasNext()) {
                        String fromState = fromStates.next();
                        fromStateMetrics.put(fromState,
                                             new TransitionMetric(outgoingToState.getJSONObject(fromState)));
                    }

                    transitionMetrics.put(toState, fromStateMetrics);
                }

            } catch (JSONException e) {
                GallevoLogger.log("TSMTransitionMetricGenerator", "loadGeneratorFields",
                                            "Error occurred extracting gps usage metric field from JSON: "
                                                    + e.getMessage());
            }
        }
    }

    @Override
    public final List<String> getActions() {
        return TRANSITION_ACTION;
    }

    @Override
    public final UsageSource getMetricType() {
        return UsageSource.TripStateMachineTransition;
    }

    @Override
    public final void onIntent(Intent intent) {
        // The event must carry a TripStateTransition under this extra key; its enum names become
        // the map keys.
        if (intent.getAction().equals("trip_state_machine_transition_event")) {
            TripStateTransition event = intent.getParcelableExtra(
                    "trip_state_machine_transition_event");

            if (!transitionMetrics.containsKey(event.toState.name())) {
                Map<String, TransitionMetric> fromStateMap = new HashMap<>();
                fromStateMap.put(event.fromState.name(), new TransitionMetric());
                transitionMetrics.put(event.toState.name(), fromStateMap);
            } else {
                Map<String, TransitionMetric> fromStateMap = transitionMetrics.get(
                        event.toState.name());

                if (!fromStateMap.containsKey(event.fromState.name())) {
                    fromStateMap.put(event.fromState.name(), new TransitionMetric());
                }
            }

            // For example, the first B-to-C event creates {"C":{"B":0}} in the branches above, and
            // this line raises it to 1.
            transitionMetrics.get(event.toState.name()).get(event.fromState.name()).count++;

            // The whole map is serialized on every event, so the file always matches memory after
            // an event has been handled.
            writeToFile();
        }
    }

    @Override
    public final JSONObject takeJson() {
        // Reads from the file, not from memory; the two agree because every change is written
        // straight away.
        JSONObject metrics = readMetricsFile();
        reset();

        return metrics;
    }

    /**
     * Rebuilds the complete nested JSON from transitionMetrics and replaces the file contents with
     * it.
     */
    private void writeToFile() {
        JSONObject metricFileJson = new JSONObject();

        for (String toState : transitionMetrics.keySet()) {
            Map<String, TransitionMetric> fromStates = transitionMetrics.get(toState);
            JSONObject fromStateJson = new JSONObject();

            for (String fromState : fromStates.keySet()) {
                TransitionMetric metric = fromStates.get(fromState);
                JSONObject metricJson = metric.toJson();

                if (metricJson == null) {
                    return;
                }

                try {
                    fromStateJson.put(fromState, metricJson);
                } catch (JSONException e) {
                    GallevoLogger.log("TSMTransitionMetricGenerator", "writeToFile",
                                                "Couldn't store metrics for: " + fromState + ": "
                                                        + e.getMessage());
                }
            }

            try {
                metricFileJson.put(toState, fromStateJson);
            } catch (JSONException e) {
                GallevoLogger.log("TSMTransitionMetricGenerator", "writeToFile",
                                            "Couldn't store metrics for: " + toState + ": " + e.getMessage());
            }
        }

        try {
            FileStorageUtil.writeBytes(appContext, "gallevo_TSMTransitionMetricFile",
                                       metricFileJson.toString().getBytes());
        } catch (FileNotFoundException e) {
            GallevoLogger.log("TSMTransitionMetricGenerator", "writeToFile",
                                        "Error opening state change metric file: " + e.getMessage());
        } catch (IOException e) {
            GallevoLogger.log("TSMTransitionMetricGenerator", "writeToFile",
                                        "Unable to close state change metric output stream: " + e
                                                .getMessage());
        }
    }

    @Override
    final void deleteMetricFile() {
        File metricFile = new File(IoUtils.getSdkDirectory(appContext),
                                   "gallevo_TSMTransitionMetricFile");
        // A failed delete, including when the file does not exist, is only logged at debug level.
        if (!metricFile.delete()) {
            GallevoLogger.debug("TSMTransitionMetricGenerator", "deleteMetricFile",
                              "Unable to delete file: " + metricFile.getName());
        }
    }

    /**
     * Replaces the map instead of clearing it, then persists the empty state as "{}".
     */
    private void reset() {
        transitionMetrics = new HashMap<>();
        writeToFile();
    }

    private JSONObject readMetricsFile() {
        return FileStorageUtil.readJson(appContext, "gallevo_TSMTransitionMetricFile");
    }
}
