package com.gallevo.sdk.config;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import com.gallevo.sdk.data.Motion;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Samples fused sensor state on a fixed-delay timer rather than per event, handing each Motion to
 * the listener on the background handler.
 */
public final class MotionManager extends BaseMotionManager {
  private static final String TAG = "MotionManager";

  // Number of accelerometer samples used to estimate gravity
  private static final int SAMPLE_SIZE = 29;

  // Gravity vector, used with the geomagnetic values to compute the rotation matrix
  private float[] gravityValues = null;
  // Used to compute yaw pitch
  private float[] geomagneticValues = null;
  private MotionListener listener;

  // Rotation matrix that is used to get the yaw pitch angles
  private float[] rotationMatrix = null;

  // filter out gravity from raw accelerometer readings
  private AccelerationFilter accelerationFilter;

  // Thread pool for executing sample requests
  private GallevoScheduledExecutor executor;
  private int accelerometerFrequency;

  private ScheduledFuture<?> sampleFuture;

  // Builder updated with the latest sensor values.
  private Motion.Builder motionBuilder = new Motion.Builder();

  static MotionManager createMotionManager(Context context, final DataStore store) {
    MotionListener listener = new MotionListener() {
      @Override
      public void onMotion(Motion motion) {
        ThreadAsserts.assertOnLooperThread();
        store.save(motion);
        store.notifyData(motion, "com.gallevo.sdk.Motion");
      }
    };
    return new MotionManager(context, listener, SensorSettings.getAccelerometerFrequency());
  }

  private MotionManager(Context context, MotionListener listener, int accelerometerFrequency) {
    super(context);
    this.listener = listener;
    this.accelerometerFrequency = accelerometerFrequency;
    this.executor = new GallevoScheduledExecutor(new NamedThreadFactory("ZDExecService2"));
    this.accelerationFilter = new AccelerationFilter();
  }

  @Override
  protected synchronized void handleStart() {
    // Converts Hz to a period in microseconds; e.g. 50 Hz gives 20000 µs. A frequency of 0 makes
    // this overflow to Integer.MAX_VALUE.
    int microAccelerometerFrequency = (int) ((1.0f / accelerometerFrequency) * MICROS_PER_SECOND);

    // Without a magnetometer, use a fixed geomagnetic vector.
    if (!hasSensor(Sensor.TYPE_MAGNETIC_FIELD)) {
      // A fixed vector lets getRotationMatrix still produce an orientation when no magnetometer
      // exists.
      geomagneticValues = new float[3];
      geomagneticValues[0] = 11f;
      geomagneticValues[1] = 54f;
      geomagneticValues[2] = -21f;
    }
    // We use this to check if the device is close to the user
    registerSensor(Sensor.TYPE_PROXIMITY, microAccelerometerFrequency);

    registerSensor(Sensor.TYPE_LINEAR_ACCELERATION, microAccelerometerFrequency);
    // The raw accelerometer is used only as a fallback; its events estimate gravity themselves.
    if (!hasSensor(Sensor.TYPE_LINEAR_ACCELERATION)) {
      // Only if the linear acceleration sensor is not available, use the regular accelerometer
      // sensor.
      registerSensor(Sensor.TYPE_ACCELEROMETER, microAccelerometerFrequency);
    } else {
      registerSensor(Sensor.TYPE_LINEAR_ACCELERATION, microAccelerometerFrequency);
    }
    // Gyro
    registerSensor(Sensor.TYPE_GYROSCOPE, microAccelerometerFrequency);

    // Magnetometer for the rotation matrix, at half the sampling period.
    registerSensor(Sensor.TYPE_MAGNETIC_FIELD, microAccelerometerFrequency / 2);

    // Gravity for the rotation matrix.
    registerSensor(Sensor.TYPE_GRAVITY, microAccelerometerFrequency / 2);

    // Rotation vector
    registerSensor(Sensor.TYPE_ROTATION_VECTOR, microAccelerometerFrequency / 2);

    // Set up a timer to sample at an interval
    sampleFuture = executor.scheduleWithFixedDelay(new SampleTask(), microAccelerometerFrequency,
        microAccelerometerFrequency, TimeUnit.MICROSECONDS);
    GallevoLogger.info(TAG, "handleStart", "Started motion updates");
  }

  @Override
  protected synchronized void handleStop() {
    // Unregister first so no event rewrites gravity or geomagnetic values after they are cleared.
    unregisterSensorListener();
    gravityValues = null;
    geomagneticValues = null;
    sampleFuture.cancel(false);
    try {
      // Waits up to five seconds for a sample in progress before interrupting it.
      sampleFuture.get(5, TimeUnit.SECONDS);
    } catch (CancellationException | ExecutionException | InterruptedException |
        TimeoutException e) {
      // Only waiting for a running sample to finish.
    }
    if (!sampleFuture.isDone()) {
      sampleFuture.cancel(true);
    }
    GallevoLogger.info(TAG, "handleStop", "Stopped motion updates");
  }

  /**
   * Periodically snapshots the motion state and hands it to the listener.
   */
  final class SampleTask implements Runnable {
    @Override
    public void run() {
      final Motion motion = snapshotMotion();
      // The timestamp is the sample time, not the time of any sensor event.
      motion.timestamp = Clock.getTimestamp();
      // The listener runs on the background looper, where onMotion asserts it is.
      BackgroundHandler.postDelayed(appContext, new Runnable() {
        @Override
        public void run() {
          listener.onMotion(motion);
        }
      });
    }
  }

  public interface MotionListener {
    void onMotion(Motion motion);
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
    switch (event.sensor.getType()) {
      case Sensor.TYPE_ACCELEROMETER:
        // Gravity is a weighted average of the last SAMPLE_SIZE readings, normalised to 9.81 m/s^2
        // and subtracted from the current reading.
        if (accelerationFilter != null) {
          // Estimate gravity with a symmetric weighted window over the raw readings. The window
          // restarts after a gap of more than five seconds.
          long now = Clock.getTimestamp();
          long lastTimestamp = accelerationFilter.lastTimestamp;
          // A gap above 5000 ms discards the window so stale readings are not mixed in.
          if (lastTimestamp != -1 && (now - lastTimestamp > 5000)) {
            accelerationFilter.reset();
          }
          float[] gravity = null;
          if (event.values.length == 3) {
            accelerationFilter.xSamples.add(event.values[0]);
            accelerationFilter.ySamples.add(event.values[1]);
            accelerationFilter.zSamples.add(event.values[2]);

            // With 29 samples the loop pairs index i with 28 - i for i = 0..13, and index 14 is
            // weighted alone.
            if (accelerationFilter.xSamples.getPoints().size() >= SAMPLE_SIZE) {
              float xAverage = 0;
              float yAverage = 0;
              float zAverage = 0;

              for (int index = 0; index <= SAMPLE_SIZE / 2; index++) {
                int mirroredIndex = ((SAMPLE_SIZE - index) - 1);
                float weight = AccelerationFilter.weights[index];
                if (index == mirroredIndex) {
                  xAverage += accelerationFilter.xSamples.getPoints().get(index) * weight;
                  yAverage += accelerationFilter.ySamples.getPoints().get(index) * weight;
                  zAverage += accelerationFilter.zSamples.getPoints().get(index) * weight;
                } else {
                  xAverage += (accelerationFilter.xSamples.getPoints().get(index)
                      + accelerationFilter.xSamples.getPoints().get(mirroredIndex)) * weight;
                  yAverage += (accelerationFilter.ySamples.getPoints().get(index)
                      + accelerationFilter.ySamples.getPoints().get(mirroredIndex)) * weight;
                  zAverage += (accelerationFilter.zSamples.getPoints().get(index)
                      + accelerationFilter.zSamples.getPoints().get(mirroredIndex)) * weight;
                }
              }
              // A zero magnitude would make every gravity component NaN or infinite.
              float magnitude =
                  (float) Math.sqrt(xAverage * xAverage + yAverage * yAverage + zAverage * zAverage);

              accelerationFilter.lastTimestamp = now;

              // Scale the averaged direction to standard gravity in m/s^2.
              gravity = new float[] {xAverage * SensorManager.GRAVITY_EARTH / magnitude,
                  yAverage * SensorManager.GRAVITY_EARTH / magnitude,
                  zAverage * SensorManager.GRAVITY_EARTH / magnitude };
            }
          }
          if (gravity == null) {
            // Not enough samples yet to estimate gravity. Don't do anything with this sample.
            return;
          }
          gravityValues = gravity;
          updateOrientation();
          // filter out gravity from raw accelerometer values.
          float[] linearAcceleration = new float[3];
          linearAcceleration[0] = event.values[0] - gravityValues[0];
          linearAcceleration[1] = event.values[1] - gravityValues[1];
          linearAcceleration[2] = event.values[2] - gravityValues[2];
          toWorldAcceleration(linearAcceleration);
        }
        break;

      case Sensor.TYPE_ROTATION_VECTOR:
        float w = 0f;
        if (event.values.length >= 4) {
          w = event.values[3];
        } else {
          // Without a fourth component, w is rebuilt from the unit-quaternion rule w² = 1 - x² -
          // y² - z², clamped at 0 for rounding.
          w = 1 - event.values[0] * event.values[0]
              - event.values[1] * event.values[1]
              - event.values[2] * event.values[2];
          if (w > 0) {
            w = (float) Math.sqrt(w);
          } else {
            w = 0f;
          }
        }
        float[] quaternion = new float[] {w, event.values[0], event.values[1], event.values[2] };
        motionBuilder.quaternionX = quaternion[1];
        motionBuilder.quaternionY = quaternion[2];
        motionBuilder.quaternionZ = quaternion[3];
        motionBuilder.quaternionW = quaternion[0];
        break;

      case Sensor.TYPE_PROXIMITY:
        // Stash the proximity data
        motionBuilder.proximity = event.values[0] <= 2.0;
        break;

      case Sensor.TYPE_LINEAR_ACCELERATION:
        toWorldAcceleration(event.values);
        break;

      case Sensor.TYPE_GYROSCOPE:
        // Stash gyroforce directly into the motion builder
        motionBuilder.gyroscopeX = event.values[0];
        motionBuilder.gyroscopeY = event.values[1];
        motionBuilder.gyroscopeZ = event.values[2];
        break;

      case Sensor.TYPE_MAGNETIC_FIELD:
        // Values are cloned because the platform may reuse the event array.
        geomagneticValues = event.values.clone();
        updateOrientation();
        break;
      case Sensor.TYPE_GRAVITY:
        gravityValues = event.values.clone();
        updateOrientation();
        break;
      default:
        break;
    }
  }

  private void toWorldAcceleration(float[] acceleration) {
    if (acceleration == null) {
      return;
    }
    // Nothing is written until a rotation matrix exists, so early samples keep their previous
    // acceleration.
    float[] worldAccel = multiplyMatrixVector(acceleration, rotationMatrix);
    if (worldAccel != null) {
      motionBuilder.accelerationX = worldAccel[0];
      motionBuilder.accelerationY = worldAccel[1];
      motionBuilder.accelerationZ = worldAccel[2];
    }
  }

  // Multiplies the row-major 3x3 matrix m by the vector row.
  private static float[] multiplyMatrixVector(float[] row, float[] m) {
    if (m != null) {
      return new float[] {m[0] * row[0] + m[1] * row[1] + m[2] * row[2],
          m[3] * row[0] + m[4] * row[1] + m[5] * row[2],
          m[6] * row[0] + m[7] * row[1] + m[8] * row[2] };
    }
    return null;
  }

  private void updateOrientation() {
    updateRotationMatrix();
    if (rotationMatrix != null) {
      // Angles follow the row-major layout written by getRotationMatrix.
      motionBuilder.pitch = Math.asin(-rotationMatrix[5]);
      motionBuilder.roll = Math.atan2(rotationMatrix[2], rotationMatrix[8]);
      motionBuilder.yaw = Math.atan2(rotationMatrix[3], rotationMatrix[4]);
    }
  }

  private void updateRotationMatrix() {
    if (gravityValues != null && geomagneticValues != null) {
      float[] tempRotationMatrix = new float[9];
      // getRotationMatrix returns false in free fall or near a magnetic pole; the previous matrix
      // is then kept.
      if (SensorManager.getRotationMatrix(tempRotationMatrix, null, gravityValues,
          geomagneticValues)) {
        // Set the new rotation matrix
        rotationMatrix = tempRotationMatrix;
      }
    }
  }

  /**
   * Synchronised with onSensorChanged so a snapshot never sees a half-updated builder.
   */
  private synchronized Motion snapshotMotion() {
    return motionBuilder.build();
  }
}
