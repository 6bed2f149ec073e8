package com.gallevo.sdk.swig;

/**
 * Stands in for the native detector library's motion sample (SWIG wrapper; the library is not in
 * this tree, see cdetectorlib), holding the values of the SDK's Motion. The SDK subclasses it
 * (MotionSample) to copy a Motion in.
 */
public class CMotion {
    private final double accelerationX;
    private final double accelerationY;
    private final double accelerationZ;
    private final double gyroscopeX;
    private final double gyroscopeY;
    private final double gyroscopeZ;
    private final double quaternionX;
    private final double quaternionY;
    private final double quaternionZ;
    private final double quaternionW;
    private final double pitch;
    private final double roll;
    private final double yaw;
    private final boolean proximity;
    private final long timestamp;

    public CMotion(double accelerationX, double accelerationY, double accelerationZ,
                   double gyroscopeX, double gyroscopeY, double gyroscopeZ, double quaternionX,
                   double quaternionY, double quaternionZ, double quaternionW, double pitch,
                   double roll, double yaw, boolean proximity, long timestamp) {
        this.accelerationX = accelerationX;
        this.accelerationY = accelerationY;
        this.accelerationZ = accelerationZ;
        this.gyroscopeX = gyroscopeX;
        this.gyroscopeY = gyroscopeY;
        this.gyroscopeZ = gyroscopeZ;
        this.quaternionX = quaternionX;
        this.quaternionY = quaternionY;
        this.quaternionZ = quaternionZ;
        this.quaternionW = quaternionW;
        this.pitch = pitch;
        this.roll = roll;
        this.yaw = yaw;
        this.proximity = proximity;
        this.timestamp = timestamp;
    }

    public double getAccelerationX() {
        return accelerationX;
    }

    public double getAccelerationY() {
        return accelerationY;
    }

    public double getAccelerationZ() {
        return accelerationZ;
    }

    public double getGyroscopeX() {
        return gyroscopeX;
    }

    public double getGyroscopeY() {
        return gyroscopeY;
    }

    public double getGyroscopeZ() {
        return gyroscopeZ;
    }

    public double getQuaternionX() {
        return quaternionX;
    }

    public double getQuaternionY() {
        return quaternionY;
    }

    public double getQuaternionZ() {
        return quaternionZ;
    }

    public double getQuaternionW() {
        return quaternionW;
    }

    public double getPitch() {
        return pitch;
    }

    public double getRoll() {
        return roll;
    }

    public double getYaw() {
        return yaw;
    }

    public boolean getProximity() {
        return proximity;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
