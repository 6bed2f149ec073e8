/*
 * Builds the JSON envelopes for SDK-internal events and queues them in a debug data store.
 * buildBaseJson fills the fields every event shares: driver, application id, time range, build,
 * device and time zone. sendTripValue and buildDiagnosticJson each add one field on top of that.
 * enqueueEvent wraps a name, payload and extra object into an entry and inserts it into the queue.
 */
package com.gallevo.sdk.config;

import android.os.Build;

import androidx.annotation.NonNull;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventJsonBuilder {
    final DebugDataStore eventQueue;
    private final GallevoSharedPreferences preferences;
    DebugDataStore.DebugDataEntry pendingEvent;

    public EventJsonBuilder(
            @NonNull DebugDataStore eventQueue,
            @NonNull GallevoSharedPreferences preferences) {
        this.eventQueue = eventQueue;
        this.preferences = preferences;
    }

    public final void enqueueEvent(String eventName, JSONObject eventData, JSONObject extra) {
        DebugDataStore.DebugDataEntry debugDataEntry =
                new DebugDataStore.DebugDataEntry(eventName, eventData, extra);
        this.eventQueue.insert(debugDataEntry);
    }

    /**
     * Records one named timestamp. The envelope uses the current time for both its start and end,
     * and the extra object maps valueType to eventTimestamp. If that put fails, nothing is queued.
     */
    public final void sendTripValue(String valueType, long eventTimestamp) {
        long now = Clock.getTimestamp();
        JSONObject eventJson = buildBaseJson(this.preferences, now, now);
        JSONObject extra = new JSONObject();
        try {
            extra.put(valueType, eventTimestamp);
        } catch (JSONException unused) {
            return;
        }
        enqueueEvent("TripInternalData", eventJson, extra);
    }

    /**
     * On a JSONException the object is returned holding only the fields put before the failure, so
     * callers can get a partial envelope instead of an error.
     */
    public static JSONObject buildBaseJson(GallevoSharedPreferences preferences, long timestamp, long timestampEnd) {
        JSONObject json = new JSONObject();
        try {
            json.put("driverId", preferences.getDriverId());
            // The application id is decoded from the stored SDK key rather than read from a
            // separate preference.
            final SdkKey sdkKey = SdkKeyCodec.decodeSdkKey(preferences.getSdkConfig().sdkKey);
            json.put("applicationId", sdkKey.applicationId);
            json.put("timestamp", timestamp);
            json.put("timestampEnd", timestampEnd);
            json.put("buildNumber", "android-5.8.0");
            json.put("version", 1);
            json.put("deviceType", Build.MANUFACTURER + "-" + Build.MODEL);
            json.put("deviceVersion", CompatUtils.versionDescription);
            json.put("timezone", TimeZone.getDefault().getID());
            return json;
        } catch (JSONException unused) {
            return json;
        }
    }

    /**
     * Builds the same envelope with start and end both at timeStamp, plus the diagnostic type's
     * value. If adding that field fails, the envelope comes back without it.
     */
    final JSONObject buildDiagnosticJson(long timeStamp, SettingsKind diagnosticType) {
        JSONObject baseJson = buildBaseJson(this.preferences, timeStamp, timeStamp);
        try {
            baseJson.put("diagnosticType", diagnosticType.value);
            return baseJson;
        } catch (JSONException unused) {
            return baseJson;
        }
    }
}
