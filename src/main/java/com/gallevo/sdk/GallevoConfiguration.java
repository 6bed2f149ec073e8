package com.gallevo.sdk;

import androidx.annotation.NonNull;

import com.gallevo.sdk.config.GallevoLogger;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for configuring the Gallevo SDK.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class GallevoConfiguration {

    // The key, driver id and detection mode are only checked for null in the three-argument
    // constructor; the JSON constructor and setDriveDetectionMode do no such check.
    private String sdkKey;

    private String driverId;

    private GallevoDriveDetectionMode driveDetectionMode;

    private GallevoDriverAttributes driverAttributes = new GallevoDriverAttributes();

    public GallevoConfiguration(@NonNull String sdkKey, @NonNull String driverId) {

        // Without an explicit mode, drive detection defaults to AUTO_ON.
        this(sdkKey, driverId, GallevoDriveDetectionMode.AUTO_ON);
    }

    /**
     * Constructs a GallevoConfiguration object.
     *
     * @param sdkKey             sdk key provided by Gallevo for authentication
     * @param driverId           unique driver id
     * @param driveDetectionMode drive detection mode
     */
    public GallevoConfiguration(@NonNull String sdkKey, @NonNull String driverId, @NonNull GallevoDriveDetectionMode driveDetectionMode) {
        Objects.requireNonNull(sdkKey, "sdkKey  must not be null");
        Objects.requireNonNull(driverId  , "driverId  must not be null");
        Objects.requireNonNull(driveDetectionMode, "driveDetectionMode  must not be null");

        this.sdkKey = sdkKey;
        this.driverId = driverId;
        this.driveDetectionMode = driveDetectionMode;
    }

    /**
     * Constructs a gallevoConfiguration object from json object
     * with key-value pairs like the ones returned by toJson() method
     * of GallevoConfiguration
     *
     * @param jObj A valid jsonObject representing GallevoConfiguration,
     *             with keys like the output of toJson() method of GallevoConfiguration
     * @throws JSONException Thrown if the jsonObject does not have a valid value
     *                       for enum values in this object.
     */
    public GallevoConfiguration(JSONObject jObj) throws JSONException {
        // getString throws JSONException if a key is missing, so the object must carry all four
        // keys written by toJson().
        sdkKey = jObj.getString("sdkKey");
        driverId = jObj.getString("driverId");
        // valueOf matches the exact enum name stored by toJson(); an unknown name throws
        // IllegalArgumentException rather than JSONException.
        driveDetectionMode = GallevoDriveDetectionMode.valueOf(jObj.getString("driveDetectionMode"));
        // Attributes are rebuilt from their own nested JSON, so they round-trip through
        // GallevoDriverAttributes.toJson().
        driverAttributes = new GallevoDriverAttributes(jObj.getJSONObject("driverAttributes"));
    }

    /**
     * Returns a JSON version of this object,
     * that can be used to reconstruct the object using the
     * GallevoConfiguration(JSONObject jObj) constructor at a later time
     *
     * @return json object
     */
    public JSONObject toJson() {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("sdkKey", sdkKey);
            jObj.put("driverId", driverId);
            jObj.put("driveDetectionMode", driveDetectionMode.name());
            jObj.put("driverAttributes", driverAttributes.toJson());
        } catch (JSONException e) {
            // On failure the error is logged and null is returned, so callers must check for null.
            GallevoLogger.log(TAG, "toJson", "GallevoConfiguration.toJson() error: %s",
                    new Object[]{e.getMessage()});
            return null;
        }

        return jObj;
    }

    /**
     * Returns sdk key corresponding to the conifuration.
     *
     * @return sdk key
     */
    @NonNull
    public String getSdkKey() {
        return sdkKey;
    }

    /**
     * Returns driver id corresponding to the conifuration.
     *
     * @return driver id
     */
    @NonNull
    public String getDriverId() {
        return driverId;
    }

    /**
     * Returns the driveDetectionMode.
     *
     * @return driveDetectionMode
     */
    @NonNull
    public GallevoDriveDetectionMode getGallevoDriveDetectionMode() {
        return driveDetectionMode;
    }

    @NonNull
    public GallevoDriverAttributes getDriverAttributes() {
        return driverAttributes;
    }

    // A null argument is replaced by an empty attributes object, which keeps getDriverAttributes
    // non-null.
    public void setDriverAttributes(GallevoDriverAttributes driverAttributes) {
        this.driverAttributes = (driverAttributes != null) ? driverAttributes :
                new GallevoDriverAttributes();
    }

    /**
     * Sets the drive detection mode.
     *
     * @param driveDetectionMode drive detection mode
     */
    public void setDriveDetectionMode(GallevoDriveDetectionMode driveDetectionMode) {
        this.driveDetectionMode = driveDetectionMode;
    }

    /**
     * Checks if a configuration is same as this
     *
     * @param cfg configuration to compare with
     * @return true if both configuration match
     */
    @Override
    public boolean equals(Object cfg) {
        if (this == cfg) {
            return true;
        }

        if (cfg == null || getClass() != cfg.getClass()) {
            return false;
        }

        GallevoConfiguration config = (GallevoConfiguration) cfg;

        if (!sdkKey.equals(config.sdkKey))  {
            return false;
        }

        if (!driverId.equals(config.driverId)) {
            return false;
        }

        // This null branch can only be reached if driverAttributes was made null by a path other
        // than setDriverAttributes.
        if (driverAttributes != null ?
                !driverAttributes.equals(config.driverAttributes) : config.driverAttributes != null) {
            return false;
        }

        // Enum constants are singletons, so identity comparison is enough here.
        return driveDetectionMode == config.driveDetectionMode;
    }

    @Override
    public int hashCode() {
        // The fields hashed here are the same ones compared in equals, so equal objects give equal
        // hashes.
        int result;

        result = sdkKey.hashCode();
        result = 31 * result + driverId.hashCode();
        result = 31 * result + (driverAttributes != null ? driverAttributes.hashCode() : 0);
        result = 31 * result + driveDetectionMode.hashCode();

        return result;
    }

    private static final String TAG = "GallevoConfiguration";
}
