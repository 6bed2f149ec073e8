/*
 * Sets the inherited sensor availability flags from a single device scan at construction. Six
 * sensor names are queried, and each result goes to its matching setter, so the object reflects
 * the device as it was when constructed.
 */
package com.gallevo.sdk.config;

import android.content.Context;

import com.gallevo.sdk.swig.CSensors;

public final class SensorAvailability extends CSensors {

    public SensorAvailability(Context context) {
        DeviceSensors sensors = DeviceSensors.detect(context);
        setAccelerometerAvailable(sensors.isAvailable("accelerometer"));
        setGpsAvailable(sensors.isAvailable("gps"));
        setGravityAvailable(sensors.isAvailable("gravity"));
        setGyroscopeAvailable(sensors.isAvailable("gyroscope"));
        setMagnetometerAvailable(sensors.isAvailable("magnetometer"));
        setProximityAvailable(sensors.isAvailable("proximity"));
    }
}
