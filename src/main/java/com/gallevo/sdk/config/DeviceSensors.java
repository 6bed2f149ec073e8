/*
 * Probes the device once for six capabilities (accelerometer, magnetometer, gravity, gyroscope,
 * proximity and GPS) and stores each as a small attribute map under a fixed name. detect asks
 * SensorManager for a default sensor of each type and PackageManager for the GPS feature, routing
 * every result through putSensor. isAvailable reads the map back, toJson serializes it and
 * hashCode hashes it.
 */
package com.gallevo.sdk.config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceSensors {

  /**
   * Sensor name to attributes: every entry holds an "available" Boolean, and only the
   * accelerometer may add a "maxRange" string.
   */
  private Map<String, Map<String, Object>> sensors = new HashMap<>();

  public static DeviceSensors detect(Context appContext) {
    DeviceSensors sensors = new DeviceSensors();

    SensorManager manager = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);

    Sensor accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    if (accelerometer != null) {
      double maxRange = accelerometer.getMaximumRange();

      Map<String, String> extra = new HashMap<>();
      // Locale.US keeps the decimal separator a period on any device locale, and #.#### keeps at
      // most four fractional digits with no trailing zeros, so 39.22660064697266 becomes 39.2266.
      DecimalFormat df =
          new DecimalFormat("#.####", new DecimalFormatSymbols(Locale.US));
      extra.put("maxRange", df.format(maxRange));

      sensors.putSensor("accelerometer", true, extra);
    } else {
      sensors.putSensor("accelerometer", false, null);
    }


    Sensor magneticField = manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    sensors.putSensor("magnetometer", magneticField != null, null);

    Sensor gravity = manager.getDefaultSensor(Sensor.TYPE_GRAVITY);
    sensors.putSensor("gravity", gravity != null, null);

    Sensor gyroscope = manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
    sensors.putSensor("gyroscope", gyroscope != null, null);

    Sensor proximity = manager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    sensors.putSensor("proximity", proximity != null, null);

    boolean gps = appContext.getPackageManager()
        .hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    sensors.putSensor("gps", gps, null);

    return sensors;
  }

  /**
   * The name must be one of the six keys detect stores, and the cast unboxes the Boolean saved by
   * putSensor.
   */
  public final boolean isAvailable(String name) {
    return (Boolean) sensors.get(name).get("available");
  }

  /**
   * Extras are merged after "available", so an extra with that key would replace it, and a
   * repeated sensor name replaces the earlier entry.
   */
  private void putSensor(String name, boolean available, Map<String, String> extra) {
    Map<String, Object> kv = new HashMap<>();
    kv.put("available", available);
    if (extra != null) {
      kv.putAll(extra);
    }
    sensors.put(name, kv);
  }

  /**
   * Produces {"sensors":{"gps":{"available":true},...}}; a JSONException is logged and the literal
   * "{}" is returned.
   */
  public final String toJson() {
    JSONObject sensorData = new JSONObject();

    try {
      JSONObject sensors = new JSONObject();
      for (String sensor : this.sensors.keySet()) {
        JSONObject curr = new JSONObject();
        for (String key : this.sensors.get(sensor).keySet()) {
          curr.put(key, this.sensors.get(sensor).get(key));
        }
        sensors.put(sensor, curr);
      }

      sensorData.put("sensors", sensors);
    } catch (JSONException ex) {
      GallevoLogger.log(
          "DeviceInfo", "toJson",
        "Building device info failed with exception: " + ex.getMessage());
      return "{}";
    }

    return sensorData.toString();
  }

  @Override
  public final int hashCode() {
    return sensors.hashCode();
  }
}
