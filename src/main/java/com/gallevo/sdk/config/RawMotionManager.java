/*
 * Streams raw accelerometer, rotation vector and pressure readings. The only filtering is skipping
 * null events and events holding NaN. Each event is stamped with wall time and turned into a
 * RawAccelerometer, an AccidentMotion carrying Euler angles, or a Barometer. The result goes to
 * the listener from a task posted through BackgroundHandler, not from the sensor callback itself.
 */
package com.gallevo.sdk.config;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;

import com.gallevo.sdk.data.AccidentMotion;
import com.gallevo.sdk.data.Barometer;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RawAccelerometer;

public final class RawMotionManager extends BaseMotionManager {
  private static final String TAG = "RawMotionManager";

  private RawMotionListener listener;

  @Override
  protected synchronized void handleStart() {
    GallevoLogger.info(TAG, "handleStart", "Started motion updates");

    // 0.01 s × 10^6 gives 10,000 µs, about 100 Hz, for the accelerometer and rotation vector.
    // Pressure uses 0.2 s, or 200,000 µs, about 5 Hz.
    final int accelerometerFrequencyMicros = (int) (MICROS_PER_SECOND * 0.01f);

    // Raw Accelerometer
    registerSensor(Sensor.TYPE_ACCELEROMETER, accelerometerFrequencyMicros);

    // Rotation vector
    registerSensor(Sensor.TYPE_ROTATION_VECTOR, accelerometerFrequencyMicros);

    // Raw Barometer
    registerSensor(Sensor.TYPE_PRESSURE, (int) (MICROS_PER_SECOND * 0.2f));
  }

  @Override
  protected synchronized void handleStop() {
    unregisterSensorListener();
    GallevoLogger.info(TAG, "handleStop", "Stopped motion updates");
  }

  RawMotionManager(Context context, RawMotionListener listener) {
    super(context);
    this.listener = listener;
  }

  @Override
  public synchronized void onSensorChanged(SensorEvent event) {
    if (event == null || event.values == null) {
      return;
    }
    if (containsNaN(event.values)) {
      // We can't really deal with NaN values, so just ignore all sensor events with NaN
      return;
    }

    // event.timestamp is in nanoseconds, so dividing by 10^6 gives milliseconds (e.g.
    // 5,000,000,000 ns becomes 5,000 ms) before the conversion to wall time.
    final long timestamp =
        Clock.convertElapsedToWallTime(event.timestamp / 1000000);

    Runnable task = null;
    switch (event.sensor.getType()) {
      case Sensor.TYPE_ROTATION_VECTOR:
        float w = 0f;
        // A fourth value, when present, is taken as the scalar part. Otherwise it is rebuilt for a
        // unit quaternion: e.g. x=0.6, y=z=0 gives 1 − 0.36 = 0.64 and w = 0.8. A negative
        // remainder from rounding is clamped to 0.
        if (event.values.length >= 4) {
          w = event.values[3];
        } else {
          w = 1 - event.values[0] * event.values[0]
              - event.values[1] * event.values[1]
              - event.values[2] * event.values[2];
          if (w > 0) {
            w = (float) Math.sqrt(w);
          } else {
            w = 0f;
          }
        }
        // Ordered as w, x, y, z, which is the order the angle formulas below index.
        float[] quaternion = new float[] {w, event.values[0], event.values[1], event.values[2] };

        //  Compute euler angles from quaternions.
        float qR = quaternion[0];
        float qX = quaternion[1];
        float qY = quaternion[2];
        float qZ = quaternion[3];

        // roll
        double sinr_cosp = 2 * (qR * qY + qX * qZ);
        double cosr_cosp = -qR * qR - qX * qX + qY * qY + qZ * qZ;
        double roll = Math.atan2(sinr_cosp, cosr_cosp);

        // pitch
        double sinp = -2 * (qX * qY - qR * qZ);
        // Rounding can push sinp past ±1, where asin yields NaN, so it is held at ±90 degrees.
        double pitch = Math.abs(sinp) >= 1 ? Math.copySign(Math.PI / 2, sinp) : Math.asin(sinp);

        // yaw
        double siny_cosp = 2 * (qR * qX + qY * qZ);
        double cosy_cosp = -qR * qR + qX * qX - qY * qY + qZ * qZ;
        double yaw = Math.atan2(siny_cosp, cosy_cosp);

        // The angles are in radians, as Math.atan2 and Math.asin return them.
        final double[] orientation = new double[3];
        orientation[0] = roll;
        orientation[1] = pitch;
        orientation[2] = yaw;
        Motion.Builder motionBuilder = new AccidentMotion.Builder();
        motionBuilder.roll = orientation[0];
        motionBuilder.pitch = orientation[1];
        motionBuilder.yaw = orientation[2];
        motionBuilder.timestamp = timestamp;
        final AccidentMotion accidentMotion = (AccidentMotion) motionBuilder.build();

        // Each task captures the object built for this event, so its values are fixed by the time
        // the task runs.
        task = new Runnable() {
          @Override
          public void run() {
            listener.onAccidentMotion(accidentMotion);
          }
        };
        break;

      case Sensor.TYPE_ACCELEROMETER:
        // Values are copied exactly as the accelerometer reports them, with no gravity removal.
        final RawAccelerometer rawAccelerometer = new RawAccelerometer();
        rawAccelerometer.accelerationX = event.values[0];
        rawAccelerometer.accelerationY = event.values[1];
        rawAccelerometer.accelerationZ = event.values[2];
        rawAccelerometer.timestamp = timestamp;

        task = new Runnable() {
          @Override
          public void run() {
            listener.onRawAccelerometer(rawAccelerometer);
          }
        };
        break;

      case Sensor.TYPE_PRESSURE:
        final Barometer barometer = new Barometer();
        // Only values[0], the pressure reading, is kept.
        barometer.pressure = event.values[0];
        barometer.timestamp = timestamp;

        task = new Runnable() {
          @Override
          public void run() {
            listener.onBarometer(barometer);
          }
        };
        break;

      default:
        break;
    }

    // Any other sensor type leaves task null and is dropped here.
    if (task != null) {
      BackgroundHandler.postDelayed(appContext, task);
    }
  }

  public interface RawMotionListener {
    void onRawAccelerometer(RawAccelerometer rawAccelerometer);

    void onAccidentMotion(AccidentMotion accidentMotion);

    void onBarometer(Barometer barometer);
  }
}
