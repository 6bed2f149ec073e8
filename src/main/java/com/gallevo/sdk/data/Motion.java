package com.gallevo.sdk.data;

import androidx.annotation.Keep;

import com.gallevo.sdk.config.DataPoint;
import com.gallevo.sdk.config.RecordFactory;

/**
 * A motion sample: acceleration in world coordinates, rotation rates, orientation and proximity.
 */
public class Motion extends DataPoint {
    private static final String LOG_TAG = "Motion";

    /**
     * Acceleration without gravity, in world coordinates (m/s^2)
     */
    public double accelerationX;
    public double accelerationY;
    public double accelerationZ;

    /**
     * Rotation rate around the device axes (rad/s)
     */
    public double gyroscopeX;
    public double gyroscopeY;
    public double gyroscopeZ;

    /**
     * Orientation angles (rad)
     */
    public double roll;
    public double pitch;
    public double yaw;

    /**
     * Orientation as a rotation-vector quaternion
     */
    public double quaternionW;
    public double quaternionX;
    public double quaternionY;
    public double quaternionZ;

    /**
     * Whether something was close to the screen
     */
    public boolean proximity;

    /** default constructor */
    @Keep
    public Motion() {
    }

    /**
     * Magnitude of the horizontal (X and Y) acceleration.
     */
    public double accelerationXYMagnitude() {
        // Leaves out Z, so this is the acceleration in the horizontal plane. For example, X = 3
        // and Y = 4 give 5 m/s^2.
        return Math.sqrt(accelerationX * accelerationX + accelerationY * accelerationY);
    }

    /**
     * A fixed count of the sent fields; adding or removing a field must change it.
     */
    @Override
    public int uploadSizeBytes() {
        // 8 (timestamp) + 13 * 8 (acceleration, gyroscope, roll/pitch/yaw, quaternion) + 1
        // (proximity) = 113.
        return 113;
    }

    /**
     * Holds the latest sensor values; each build() returns a new sample, so the builder can keep
     * being updated.
     */
    public static class Builder extends RecordFactory<Motion> {
        /**
         * These mirror Motion's fields one to one. build() copies each of them, so a new field has
         * to be added in both places.
         */
        public long timestamp;
        public double accelerationX;
        public double accelerationY;
        public double accelerationZ;
        public double gyroscopeX;
        public double gyroscopeY;
        public double gyroscopeZ;
        public double roll;
        public double pitch;
        public double yaw;
        public double quaternionW;
        public double quaternionX;
        public double quaternionY;
        public double quaternionZ;
        public boolean proximity;

        /**
         * Creates the empty sample that build() fills; subclasses return their own type.
         */
        @Override
        public Motion create() {
            return new Motion();
        }

        /**
         * Starts from create(), so a subclass builder that overrides it gets its own type filled
         * with these values. Values never set stay 0 or false.
         */
        public Motion build() {
            Motion motion = create();
            motion.timestamp = timestamp;
            motion.accelerationX = accelerationX;
            motion.accelerationY = accelerationY;
            motion.accelerationZ = accelerationZ;
            motion.gyroscopeX = gyroscopeX;
            motion.gyroscopeY = gyroscopeY;
            motion.gyroscopeZ = gyroscopeZ;
            motion.roll = roll;
            motion.pitch = pitch;
            motion.yaw = yaw;
            motion.quaternionW = quaternionW;
            motion.quaternionX = quaternionX;
            motion.quaternionY = quaternionY;
            motion.quaternionZ = quaternionZ;
            motion.proximity = proximity;
            return motion;
        }
    }
}
