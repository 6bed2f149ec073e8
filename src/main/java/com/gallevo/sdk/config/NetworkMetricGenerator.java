/*
 * Records network calls reported by "network_event" intents in a nested JSON tree, kept in memory
 * and written to a file after each event. The top level is keyed by request name plus "total".
 * Each of those has "wifi", "data" and "total" branches, and each branch has "success", "failure"
 * and "total" leaves holding call count, average latency and byte count. takeJson returns the
 * stored file contents and resets both the tree and the file to an empty object.
 */
package com.gallevo.sdk.config;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs number of network call, success/failure counts, and latencies
 */
final class NetworkMetricGenerator extends MetricGenerator {

    private static final String METRIC_FILE_NAME = "gallevo_network_metric_file";

    private static final List<String> networkActions =
                Collections.singletonList("network_event");

    private Context appContext;
    private JSONObject networkMetrics;

    NetworkMetricGenerator(Context context) {
        appContext = context;

        FileStorageUtil.migrateLegacyFile(context, NetworkMetricGenerator.METRIC_FILE_NAME);

        // If the file doesn't exist then start from an empty JSON object
        File networkStatFile = new File(IoUtils.getSdkDirectory(appContext), METRIC_FILE_NAME);
        // A missing file is replaced at once by an empty object written to disk.
        if (!networkStatFile.exists()) {
            resetMetrics();
        }

        // Otherwise load the stored metrics
        else {
            // readJson can yield null here; onIntent then starts again from an empty object.
            networkMetrics = FileStorageUtil.readJson(appContext, METRIC_FILE_NAME);
        }
    }

    @Override
    public final List<String> getActions() {
        return networkActions;
    }

    @Override
    public final UsageSource getMetricType() {
        return UsageSource.NetworkUsage;
    }

    @Override
    public final void onIntent(Intent intent) {
        if (intent.getAction().equals("network_event")) {
            NetworkEvent eventData =
                        intent.getParcelableExtra("network_event");

            try {
                // If the initialize has failed, but we've received an other event somehow it's possible
                // for the networkMetrics json to be null
                if (networkMetrics == null) {
                    GallevoLogger.error("NetworkMetricGenerator", "processIntent",
                                "Network metrics Json is NULL. Initializing.");
                    networkMetrics = new JSONObject();
                }

                // A node is created the first time a request name is seen; updateMetrics then
                // fills in its branches.
                if (!networkMetrics.has(eventData.requestName)) {
                    networkMetrics.put(eventData.requestName, new JSONObject());
                }

                if (!networkMetrics.has("total")) {
                    networkMetrics.put("total", new JSONObject());
                }

                // Each call updates four leaves: the outcome leaf and "total" leaf of the wifi or
                // data branch, then of the "total" branch. One event therefore changes eight
                // leaves.
                updateMetrics(eventData, eventData.requestName);
                updateMetrics(eventData, "total");

                // Report new metrics to file
                writeToFile();
            } catch (JSONException e) {
                // On a JSON error the file is not rewritten, but leaves already updated in memory
                // keep their new values and are written with the next event.
                GallevoLogger.error("NetworkMetricGenerator", "processIntent",
                            "Unable to update network metrics Json object: " + e.getMessage());
            }
        }
    }

    private void writeToFile() {
        try {
            FileStorageUtil.writeBytes(appContext, METRIC_FILE_NAME,
                                       networkMetrics.toString().getBytes());
        } catch (FileNotFoundException e) {
            GallevoLogger.error("NetworkMetricGenerator", "writeToFile",
                        "Error opening network metric file: " + e.getMessage());
        } catch (IOException e) {
            GallevoLogger.error("NetworkMetricGenerator", "writeToFile",
                        "Unable to close network metric output stream: " + e.getMessage());
        }
    }

    @Override
    final void deleteMetricFile() {
        File metricFile = new File(IoUtils.getSdkDirectory(appContext), METRIC_FILE_NAME);
        if (!metricFile.delete()) {
            GallevoLogger.debug("NetworkMetricGenerator", "deleteMetricFile", "Unable to delete file: " + metricFile.getName());
        }
    }

    @Override
    public final JSONObject takeJson() {
        // The snapshot comes from the file, so it holds the last state that was written, or null
        // when the file cannot be read.
        JSONObject snapshotNetworkMetrics = FileStorageUtil.readJson(appContext, METRIC_FILE_NAME);

        resetMetrics();
        return snapshotNetworkMetrics;
    }

    private void resetMetrics() {
        networkMetrics = new JSONObject();
        writeToFile();
    }

    private void updateMetrics(NetworkEvent eventData, String key) throws JSONException {
        // The node must already exist; onIntent creates both the request-name node and "total"
        // before calling this.
        JSONObject obj = networkMetrics.getJSONObject(key);

        ensureSubObjects(obj);

        // The connection branch is chosen by the onWifi flag: wifi when true, data otherwise.
        JSONObject callerObj = obj.getJSONObject("wifi");
        if (!eventData.onWifi) {
            callerObj = obj.getJSONObject("data");
        }

        ensureCountFields(callerObj);

        String subKey = "failure";
        if (eventData.success) {
            subKey = "success";
        }

        // Each leaf is parsed into a NetworkCallMetrics object, accumulated, and then written back
        // in place of the old leaf.
        NetworkCallMetrics metrics = new NetworkCallMetrics(callerObj.getJSONObject(subKey));
        accumulate(eventData, metrics);
        callerObj.put(subKey, metrics.toJson());

        metrics = new NetworkCallMetrics(callerObj.getJSONObject("total"));
        accumulate(eventData, metrics);
        callerObj.put("total", metrics.toJson());

        // Handle the total object
        callerObj = obj.getJSONObject("total");
        // This is the branch that sums both connection types, updated the same way as the wifi or
        // data branch above.
        ensureCountFields(callerObj);

        subKey = "failure";
        if (eventData.success) {
            subKey = "success";
        }

        metrics = new NetworkCallMetrics(callerObj.getJSONObject(subKey));
        accumulate(eventData, metrics);
        callerObj.put(subKey, metrics.toJson());

        metrics = new NetworkCallMetrics(callerObj.getJSONObject("total"));
        accumulate(eventData, metrics);
        callerObj.put("total", metrics.toJson());
    }

    /**
     * Fills in only missing leaves with zero counts, so existing totals are kept.
     */
    private static void ensureCountFields(JSONObject obj) throws JSONException {
        if (!obj.has("success")) {
            obj.put("success", new NetworkCallMetrics().toJson());
        }

        if (!obj.has("failure")) {
            obj.put("failure", new NetworkCallMetrics().toJson());
        }

        if (!obj.has("total")) {
            obj.put("total", new NetworkCallMetrics().toJson());
        }
    }

    private static void ensureSubObjects(JSONObject obj) throws JSONException {
        if (!obj.has("wifi")) {
            obj.put("wifi", new JSONObject());
        }

        if (!obj.has("data")) {
            obj.put("data", new JSONObject());
        }

        if (!obj.has("total")) {
            obj.put("total", new JSONObject());
        }
    }

    /**
     * Latency uses a running mean with integer division; bytes are simply summed. For example, 1
     * call averaging 200 plus a 100 ms call gives a count of 2 and (200*1 + 100)/2 = 150.
     */
    private static void accumulate(NetworkEvent eventData,
                                   NetworkCallMetrics data) {
        data.callCount++;
        data.averageLatency =
                    (data.averageLatency * (data.callCount - 1) + eventData.latency) / data.callCount;
        data.byteCount += eventData.byteCount;

    }

    static final class NetworkCallMetrics {
        int callCount;
        long averageLatency;
        int byteCount;

        /**
         * A missing field stops extraction, so it and every field after it stay at zero.
         */
        NetworkCallMetrics(JSONObject obj) {
            try {
                callCount = obj.getInt("numCalls");
                // The stored long average is read through getInt, so it is limited to int range.
                averageLatency = obj.getInt("averageLatency");
                byteCount = obj.getInt("numBytes");

            } catch (JSONException e) {
                GallevoLogger.error("NetworkMetrics", "<init>",
                            "Couldn't extract field from JSON object when creating metric: " + e.getMessage());
            }
        }

        NetworkCallMetrics() {

        }

        final JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("numCalls", callCount);
                json.put("averageLatency", averageLatency);
                json.put("numBytes", byteCount);

            } catch (JSONException e) {
                GallevoLogger.error("NetworkMetrics", "toJson",
                            "Error occurred when creating network metric JSON: " + e.getMessage());
                return null;
            }

            return json;
        }
    }
}
