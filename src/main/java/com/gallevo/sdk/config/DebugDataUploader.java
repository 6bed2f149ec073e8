package com.gallevo.sdk.config;

import android.content.Context;

import com.gallevo.sdk.GallevoConfiguration;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DebugDataUploader {
    private static final String TAG = "DebugDataUploader";

    private final Context context;
    private final DebugDataStore debugStore;

    DebugDataUploader(Context context, DebugDataStore debugStore) {
        this.context = context;
        this.debugStore = debugStore;
    }

    /**
     * Upload debug data to the gateway. Only data types enabled in the SDK config are uploaded.
     * Data is uploaded in no particular order.
     */
    final void upload(UploadSdkConfig sdkConfig) {
        // Build a whitelist of which debug data type to upload from config.
        final Set<String> debugDataTypeWhiteList = new HashSet<>();
        if (sdkConfig.enabledDebugDataTypesUploadConfig != null) {
            for (DebugDataTypeUploadConfig dataTypeUploadConfig :
                    sdkConfig.enabledDebugDataTypesUploadConfig) {
                if (dataTypeUploadConfig.debugDataType != null) {
                    debugDataTypeWhiteList.add(dataTypeUploadConfig.debugDataType);
                }
            }
        }

        // Get all debug data entries.
        List<DebugDataStore.DebugDataEntry> entries = debugStore.queryAll();

        // An interrupted thread stops before any network work.
        if (entries.isEmpty() || Thread.currentThread().isInterrupted()) {
            return;
        }

        // Build a JSON array of the whitelisted entries, each as
        // {
        //   "type": <String>,
        //   "key": <String>,
        //   "value": <String>
        // }
        GallevoConfiguration config =
                GallevoSharedPreferences.getInstance(context).getConfiguration();
        // Without a configuration there is no SDK key for the URL, so nothing is sent.
        if (config == null) {
            return;
        }
        String debugDataUrl = String.format(Locale.US,
                "https://api-gateway.example/v1/debug_data?sdkkey=%s&encoding_format=json", config.getSdkKey());
        JSONArray debugDataEntries = new JSONArray();
        long maxTimestamp = 0;
        for (DebugDataStore.DebugDataEntry entry : entries) {
            // Entries whose type is not whitelisted are skipped; an empty whitelist uploads
            // nothing.
            if (!debugDataTypeWhiteList.contains(entry.type)) {
                continue;
            }

            try {
                JSONObject dataEntry = new JSONObject();
                dataEntry.put("type", entry.type);
                dataEntry.put("key", entry.key);
                dataEntry.put("value", entry.value);
                // The timestamp only counts once the entry is built, so a failed entry does not
                // raise maxTimestamp.
                maxTimestamp = Math.max(maxTimestamp, entry.timestamp);
                debugDataEntries.put(dataEntry);
            } catch (JSONException e) {
                GallevoLogger.log(TAG, "upload", "UploadDebugData error:" + e.getMessage());
            }
        }

        if (debugDataEntries.length() == 0) {
            // Nothing to up-load.
            return;
        }

        // Perform upload.
        int statusCode = HttpClient.httpPost(
                "debugData", context, debugDataUrl, debugDataEntries).statusCode;

        // Delete uploaded debug data entries.
        if (statusCode == 200) {
            // Deletes by age, not by entry, so non-whitelisted entries up to maxTimestamp are
            // deleted too.
            debugStore.deleteOlderThan(maxTimestamp);
            GallevoLogger.log(TAG, "upload", "Uploaded debug data: %d points",
                    debugDataEntries.length());
        } else {
            GallevoLogger.log(TAG, "upload",
                    "Debug data upload failed with status: %d", statusCode);
        }
    }
}
