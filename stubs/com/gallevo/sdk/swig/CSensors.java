package com.gallevo.sdk.swig;

/**
 * Stands in for the native detector library's sensor availability flags (SWIG wrapper; the library
 * is not in this tree, see cdetectorlib). The SDK fills them from the device (SensorAvailability).
 */
public class CSensors {
    private boolean accelerometerAvailable;
    private boolean gpsAvailable;
    private boolean gravityAvailable;
    private boolean gyroscopeAvailable;
    private boolean magnetometerAvailable;
    private boolean proximityAvailable;

    public CSensors() {
    }

    public void setAccelerometerAvailable(boolean accelerometerAvailable) {
        this.accelerometerAvailable = accelerometerAvailable;
    }

    public void setGpsAvailable(boolean gpsAvailable) {
        this.gpsAvailable = gpsAvailable;
    }

    public void setGravityAvailable(boolean gravityAvailable) {
        this.gravityAvailable = gravityAvailable;
    }

    public void setGyroscopeAvailable(boolean gyroscopeAvailable) {
        this.gyroscopeAvailable = gyroscopeAvailable;
    }

    public void setMagnetometerAvailable(boolean magnetometerAvailable) {
        this.magnetometerAvailable = magnetometerAvailable;
    }

    public void setProximityAvailable(boolean proximityAvailable) {
        this.proximityAvailable = proximityAvailable;
    }
}
