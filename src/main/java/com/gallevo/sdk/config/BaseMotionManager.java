/*
 * Shared base for sensor-driven managers. start() and stop() wrap the subclass's handleStart() and
 * handleStop() in a started flag, so a repeated call does nothing. registerSensor() subscribes
 * this listener to the default sensor of a type, with callbacks delivered on the
 * SensorUpdateHandler thread. Subclasses supply onSensorChanged and can use containsNaN to drop
 * bad readings.
 */
package com.gallevo.sdk.config;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

public abstract class BaseMotionManager implements SensorEventListener {
  /**
   * Equals 10^6 and turns a period in seconds into the microsecond sampling periods that
   * registerListener takes.
   */
  public static final int MICROS_PER_SECOND = (int) Math.pow(10, 6);
  private static final String TAG = "BaseMotionManager";
  private SensorManager sensorManager;
  private Handler handler;
  private boolean started;
  Context appContext;

  public BaseMotionManager(Context context) {
    appContext = context.getApplicationContext();
    sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    handler = SensorUpdateHandler.getHandler();
  }

  public final void start() {
    if (isStarted()) {
      return;
    }

    // The flag is set only after handleStart() returns, so if handleStart() throws, the next
    // start() tries again.
    handleStart();

    started = true;
    GallevoLogger.info(TAG, "start", getClass() + ":Started motion updates");
  }

  protected abstract void handleStart();

  public final void stop() {
    if (!isStarted()) {
      return;
    }

    handleStop();

    started = false;
  }

  private synchronized boolean isStarted() {
    return started;
  }

  protected abstract void handleStop();

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
    // Accuracy changes are ignored.
  }

  protected final boolean hasSensor(int sensorType) {
    return (sensorManager.getDefaultSensor(sensorType) != null);
  }

  protected final synchronized void unregisterSensorListener() {
    this.sensorManager.unregisterListener(this);
  }

  protected final synchronized boolean registerSensor(int sensorType, int frequencyUs) {
    return this.sensorManager.registerListener(
        this, this.sensorManager.getDefaultSensor(sensorType), frequencyUs, handler);
  }

  protected static boolean containsNaN(float[] floatArray) {
    for (float f : floatArray) {
      if (Float.isNaN(f)) {
        return true;
      }
    }
    return false;
  }
}
