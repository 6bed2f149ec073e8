/*
 * Connects a raw motion sensor to the active trip. The constructor builds a listener and passes it
 * to the factory, which creates the RawMotionManager, and startMotion starts that manager. Each
 * callback does nothing while the trip is inactive. Raw accelerometer samples go into the
 * forwarder's batch arrays and also into the collision handler's window. Motion and barometer
 * samples go only into their collision windows.
 */
package com.gallevo.sdk.config;

import android.content.Context;

import com.gallevo.sdk.data.AccidentMotion;
import com.gallevo.sdk.data.AccidentRawAccelerometer;
import com.gallevo.sdk.data.Barometer;
import com.gallevo.sdk.data.RawAccelerometer;

public final class CollisionMotionManager {
    public RawMotionManager motionSensor;
    /**
     * Set on the first successful start and never cleared here, so later startMotion calls only
     * log and return.
     */
    public boolean started;
    private RawMotionManager.RawMotionListener motionListener;

    public final void startMotion() {
        if (started) {
            GallevoLogger.log("CollisionMotionManager", "startMotionUpdates", "Cannot restart CollisionMotionManager");
            return;
        }
        this.motionSensor.start();
        started = true;
        GallevoLogger.log("CollisionMotionManager", "startMotionUpdates", "Started motion updates for accident detection");
    }

    public CollisionMotionManager(Context context, final ActiveTrip activeTrip) {
        // The listener must be assigned before the factory call at the end of the constructor,
        // because the factory receives this field.
        motionListener = new RawMotionManager.RawMotionListener() {
            @Override
            public final void onRawAccelerometer(RawAccelerometer accel) {
                if (activeTrip.active) {
                    // Buffer the raw accelerometer sample, flushing once the batch is full.
                    SensorForwarder forwarder = activeTrip.sensorForwarder;
                    SensorForwarder.SensorBuffer batch = forwarder.buffer;
                    // The sample is written at position count before count grows, so the arrays
                    // need room at that index. Example with size 4: the fourth sample lands at
                    // index 3, count becomes 4, and the batch is flushed.
                    int index = batch.count;
                    batch.timestamps[index] = accel.timestamp;
                    batch.accelX[index] = accel.accelerationX;
                    batch.accelY[index] = accel.accelerationY;
                    batch.accelZ[index] = accel.accelerationZ;
                    batch.count = index + 1;
                    if (batch.count == batch.size) {
                        forwarder.flush();
                    }

                    // Every raw sample also enters the collision window, whether or not the batch
                    // was just flushed.
                    activeTrip.collisionEventHandler.rawAccelerometerBuffer
                            .add(new AccidentRawAccelerometer(accel));
                }
            }

            @Override
            public final void onAccidentMotion(AccidentMotion accidentMotion) {
                if (activeTrip.active) {
                    activeTrip.collisionEventHandler.motionBuffer.add(accidentMotion);
                }
            }

            @Override
            public final void onBarometer(Barometer pressure) {
                if (activeTrip.active) {
                    activeTrip.collisionEventHandler.barometerBuffer.add(pressure);
                }
            }
        };
        this.motionSensor = MotionManagerFactory.createRawMotionManager(context, this.motionListener);
    }
}
