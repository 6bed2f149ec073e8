package com.gallevo.sdk.data;

import androidx.annotation.Keep;

import com.gallevo.sdk.config.DataPoint;
import com.gallevo.sdk.config.DataType;
import com.gallevo.sdk.config.GallevoLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Upload state of the client: per data type, the timestamp up to which data has been uploaded,
 * the newest saved timestamp, and the upload watermark of event window data. Each set of
 * timestamps is a JSON object keyed by the DataType value, held in a String field so that it
 * survives storage, parcels and the upload map like any plain field.
 */
public class ClientSnapshot extends DataPoint {
    private static final String LOG_TAG = "ClientSnapshot";

    /**
     * Upload watermark per data type, as JSON
     */
    public String uploadWatermarks = "{}";

    /**
     * Newest saved timestamp per data type, as JSON
     */
    public String maxSavedTimestamps = "{}";

    /**
     * Upload watermark of event window data per data type, as JSON
     */
    public String eventDataUploadWatermarks = "{}";

    /** default constructor */
    @Keep
    public ClientSnapshot() {
    }

    /** @return the upload watermark of the type, or 0 when none is recorded. */
    public long getUploadWatermark(DataType type) {
        return get(uploadWatermarks, type);
    }

    public void setUploadWatermark(DataType type, long timestamp) {
        // The getters give 0 for a type that was never set, so a stored 0 reads the same as no
        // entry.
        uploadWatermarks = put(uploadWatermarks, type, timestamp);
    }

    /** @return the newest saved timestamp of the type, or 0 when none is recorded. */
    public long getMaxSavedTimestamp(DataType type) {
        return get(maxSavedTimestamps, type);
    }

    public void setMaxSavedTimestamp(DataType type, long timestamp) {
        maxSavedTimestamps = put(maxSavedTimestamps, type, timestamp);
    }

    /** @return the event window upload watermark of the type, or 0 when none is recorded. */
    public long getEventDataUploadWatermark(DataType type) {
        return get(eventDataUploadWatermarks, type);
    }

    public void setEventDataUploadWatermark(DataType type, long timestamp) {
        eventDataUploadWatermarks = put(eventDataUploadWatermarks, type, timestamp);
    }

    /**
     * Keys are the DataType value as a string, so a value of 26 is looked up as "26"; a missing or
     * non-numeric entry gives 0.
     */
    private static long get(String timestamps, DataType type) {
        return parse(timestamps).optLong(String.valueOf(type.value), 0);
    }

    /**
     * Parses and rewrites the whole JSON text on every call, so the field always holds one
     * serialized object.
     */
    private static String put(String timestamps, DataType type, long timestamp) {
        JSONObject json = parse(timestamps);
        try {
            // Overwrites any earlier entry for the type.
            json.put(String.valueOf(type.value), timestamp);
        } catch (JSONException e) {
            // Not reached: the key is never null.
            GallevoLogger.log(LOG_TAG, "put", e.toString());
        }
        // An unreadable old value was dropped by parse, so only this entry remains after the
        // write.
        return json.toString();
    }

    /**
     * A null or unreadable value counts as no timestamps recorded.
     */
    private static JSONObject parse(String timestamps) {
        if (timestamps != null) {
            try {
                return new JSONObject(timestamps);
            } catch (JSONException e) {
                GallevoLogger.log(LOG_TAG, "parse", e.toString());
            }
        }
        // Reached on null or unreadable input, after the parse error has been logged.
        return new JSONObject();
    }

    @Override
    public int uploadSizeBytes() {
        // 8 (timestamp) + 3 maps of up to 31 types at about 20 bytes ("26":1700000000000,) each:
        // 8 + 3 * 620 = 1868.
        return 1868;
    }
}
