package com.gallevo.sdk.data;

import androidx.annotation.Keep;

import com.gallevo.sdk.config.DataPoint;

/**
 * Identity of the driver, the app installation and the device, saved when any of them changes.
 */
public class Driver extends DataPoint {
    private static final String LOG_TAG = "Driver";

    /**
     * ID of the host application
     */
    public String applicationId;

    /**
     * ID of this installation of the SDK
     */
    public String installationId;

    /**
     * Driver ID given by the app
     */
    public String userId;

    /**
     * Group of the driver, from the driver attributes
     */
    public String groupId;

    /**
     * Driver attributes as JSON
     */
    public String attributes;

    /**
     * Sensors of the device as JSON
     */
    public String deviceInfo;

    /** default constructor */
    @Keep
    public Driver() {
    }

    /**
     * A fixed allowance; longer ids, attributes or device info are not counted, so the real size
     * can be larger.
     */
    @Override
    public int uploadSizeBytes() {
        // 8 (timestamp) + 4 * 64 (ids) + 1024 (attributes) + 256 (device info) = 1544.
        return 1544;
    }
}
