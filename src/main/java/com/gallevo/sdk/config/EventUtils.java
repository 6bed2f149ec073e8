/*
 * Static helpers for the SDK's event types and detectors. They map between the SDK's EventType and
 * the native CEventType, check whether a detector id or event type is supported, and derive
 * accident ids from a timestamp and driver id. createMockAccident reads the driver id from
 * GallevoImpl2's account store, saves the built event into its data store, and marks that store
 * dirty. getAccidentId reads the id that createMockAccident put into the event data, and if that
 * fails it rebuilds the id with the same buildAccidentId formula.
 */
package com.gallevo.sdk.config;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import androidx.annotation.Nullable;

import com.gallevo.sdk.LocationPoint;
import com.gallevo.sdk.GallevoAccidentConfidence;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.swig.CEventSeverity;
import com.gallevo.sdk.swig.CEventType;
import com.gallevo.sdk.swig.cdetectorlib;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventUtils {

  /**
   * Detector ids accepted in addition to those the native library reports as supported;
   * isSupportedDetector asks the native library first and only then scans this list.
   */
  public final static String[] supportedDetectorIds = new String[] {
    "sdk_hard_brake_v1",
    "sdk_phoneuse_v1",
    "sdk_speeding_v1",
    "sdk_phone_tap_v1",
  };

  /**
   * Resolved from the native library when the class loads; isSpeedingDetector matches against
   * these by exact string equality.
   */
  public final static String[] speedingDetectorIds = new String[] {
    cdetectorlib.getOverspeedingDetectorPostedSpeedsV1Id(),
    cdetectorlib.getOverspeedingDetectorNoPostedSpeedsV1Id(),
    cdetectorlib.getOverspeedingDetectorV1ExternalId(),
    cdetectorlib.getRapidAccelerationDetectorV1Id(),
  };

  /**
   * Builds an Accident event whose detector id is "mock_collision", which is the id
   * isMockCollision tests for. Start and end are both set to the given location. The event data is
   * a JSON object holding accidentId.
   */
  public static Event createMockAccident(long timestamp,
                                         GallevoAccidentConfidence severity,
                                         LocationPoint location) {
    JSONObject fakeEventData = new JSONObject();
    try {
      String driverId = GallevoImpl2.getInstance().getAccountStore().getDriverId();
      String accidentId = buildAccidentId(timestamp, driverId);
      fakeEventData.put("accidentId", accidentId);
    } catch (JSONException je) {
      GallevoLogger.log("EventManagerUtil", "saveAndGetFakeAccidentEvent",
        "Cannot add accident id to fake event");
      // A null here makes the data an empty string, so getAccidentId later fails to parse it and
      // rebuilds the same id from the event timestamp and the current driver id.
      fakeEventData = null;
    }

    Event.EventBuilder builder =
      new Event.EventBuilder(EventType.Accident, "mock_collision", timestamp, true);
    // Any confidence other than HIGH, null included, is stored as the LOW native severity value.
    builder.severity = (severity == GallevoAccidentConfidence.HIGH) ?
      CEventSeverity.HIGH.swigValue() : CEventSeverity.LOW.swigValue();
    builder = builder
      .setStartLocation(location.latitude, location.longitude)
      .setEndLocation(location.latitude, location.longitude);
    builder.data = (fakeEventData != null) ? fakeEventData.toString() : "";
    Event fakeAccidentEvent = builder.build();

    DataStore dataStore = GallevoImpl2.getInstance().getDataStore();
    dataStore.save(fakeAccidentEvent);
    dataStore.setDirty(true);
    return fakeAccidentEvent;
  }

  /**
   * Every listed case overwrites isSupported. NearAccident and any other unlisted type reach
   * default and return false without logging.
   */
  public static boolean isSupportedOnDevice(EventType eventType,
                                      DeviceSensors deviceSensors,
                                      Context context) {
    boolean isSupported = true;
    switch (eventType) {
      case Accident:
        // Accident support is checked against the Android SensorManager, not against
        // deviceSensors.
        isSupported = hasAccelerometer(context);
        break;
      case HardBrake:
        isSupported = HardBrakeDetector.isAvailable(deviceSensors);
        break;
      case HardTurn:
        isSupported = deviceSensors.isAvailable("gps") &&
          deviceSensors.isAvailable("gyroscope") &&
          deviceSensors.isAvailable("gravity") &&
          deviceSensors.isAvailable("magnetometer");
        break;
      case AggressiveAcceleration:
        isSupported = deviceSensors.isAvailable("gps");
        break;
      case OverSpeeding:
        isSupported = deviceSensors.isAvailable("gps");
        break;
      case PhoneUse:
        isSupported = PhoneUseDetector.hasRequiredSensors(deviceSensors);
        break;
      case DeviceInMount:
        isSupported = deviceSensors.isAvailable("accelerometer") &&
          deviceSensors.isAvailable("gps");
        break;
      case PhoneTap:
        isSupported = PhoneScreenTapDetector.isSupportedOnDevice(context);
        break;
      default:
        return false;
    }
    GallevoLogger.log("EventManagerUtil",
      "isSupportedOnDevice",
      eventType.name() + " isSupported on device: " + isSupported);
    return isSupported;
  }

  /**
   * Parses the event data as JSON. Empty or non-JSON data, or a missing accidentId key, all throw
   * JSONException and fall through to the rebuilt id.
   */
  public static String getAccidentId(Event accidentEvent) {
    try {
      JSONObject dataJsonObject = new JSONObject(accidentEvent.data);
      return dataJsonObject.getString("accidentId");
    } catch (JSONException je) {
      GallevoLogger.log("EventManagerUtil",
        "getAccidentIdFromEvent",
        "Cannot fetch accidentId from accident event");

      // Fall back to a synthetic accident id when the event data has none.
      String driverId = GallevoImpl2.getInstance().getAccountStore().getDriverId();
      // buildAccidentId is deterministic, so this matches the id createMockAccident stored,
      // provided the driver id has not changed since.
      return buildAccidentId(accidentEvent.timestamp, driverId);
    }
  }

  public static boolean isSpeedingDetector(String detectorId) {
    for (String id : speedingDetectorIds) {
      if (id.equals(detectorId)) {
        return true;
      }
    }
    return false;
  }

  public static boolean isSupportedDetector(String detectorId) {
    // The native library's answer wins; the local list only adds ids on top of it.
    if (cdetectorlib.isSupportedEventDetector(detectorId)) {
      return true;
    }
    for (String id : supportedDetectorIds) {
      if (id.equals(detectorId)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The native library is asked first, and an empty string from it means it has no default.
   * PhoneTap then falls back to the local id. Any other type without a native default, or without
   * a CEventType mapping, returns null.
   */
  public static String getDefaultDetectorId(EventType eventType) {
    CEventType ctype = toCEventType(eventType);
    if (ctype != null) {
      String eventDetector = cdetectorlib.getDefaultEventDetector(ctype);
      if (!eventDetector.isEmpty()) {
        return eventDetector;
      }
    }

    if (eventType == EventType.PhoneTap) {
      return "sdk_phone_tap_v1";
    }

    return null;
  }

  /**
   * Inverse of toCEventType, where Collision pairs with Accident and NearCollision with
   * NearAccident. Native values without a case return null.
   */
  public static EventType toEventType(CEventType cetype) {
    switch (cetype) {
      case AggressiveAcceleration:
        return EventType.AggressiveAcceleration;
      case DeviceInMount:
        return EventType.DeviceInMount;
      case HardBrake:
        return EventType.HardBrake;
      case OverSpeeding:
        return EventType.OverSpeeding;
      case PhoneUse:
        return EventType.PhoneUse;
      case Collision:
        return EventType.Accident;
      case NearCollision:
        return EventType.NearAccident;
      case PhoneTap:
        return EventType.PhoneTap;
      case HardTurn:
        return EventType.HardTurn;
    }
    return null;
  }

  public static @Nullable CEventType toCEventType(EventType eventType) {
    switch (eventType) {
      case HardBrake:
        return CEventType.HardBrake;
      case AggressiveAcceleration:
        return CEventType.AggressiveAcceleration;
      case PhoneTap:
        return CEventType.PhoneTap;
      case HardTurn:
        return CEventType.HardTurn;
      case OverSpeeding:
        return CEventType.OverSpeeding;
      case PhoneUse:
        return CEventType.PhoneUse;
      case Accident:
        return CEventType.Collision;
      case NearAccident:
        return CEventType.NearCollision;
      case DeviceInMount:
        return CEventType.DeviceInMount;
    }
    return null;
  }

  /**
   * Only HIGH maps to HIGH; every other native severity is treated as LOW.
   */
  public static GallevoAccidentConfidence toConfidence(CEventSeverity severity) {
    switch (severity) {
      case HIGH:
        return GallevoAccidentConfidence.HIGH;
      case LOW:
        return GallevoAccidentConfidence.LOW;
    }
    return GallevoAccidentConfidence.LOW;
  }

  public static boolean isHighConfidenceNearAccident(Event event) {
    if (event.eventType != EventType.NearAccident) {
      return false;
    }

    // Severity is stored on the event as the native int value, the same form createMockAccident
    // writes, so it is converted back before comparing.
    CEventSeverity severity = CEventSeverity.swigToEnum(event.severity);
    GallevoAccidentConfidence confidence = toConfidence(severity);
    return confidence == GallevoAccidentConfidence.HIGH;
  }

  /**
   * Requires an accelerometer whose maximum range reaches at least 2g. For example, a sensor
   * reporting a range of 9.8 m/s^2 (1g) returns false.
   */
  public static boolean hasAccelerometer(Context context) {
    SensorManager sm = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
    Sensor accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    if(accelerometer == null) {
      return false;
    }

    // +/- 2g = 19.6 m/s^2
    return accelerometer.getMaximumRange() >= 19.6;
  }

  public static boolean isMockCollision(Event event) {
    return event.eventDetectorId.equals("mock_collision");
  }

  public static String buildAccidentId(long timestamp, String driverId) {
    // Long.hashCode folds the upper and lower 32 bits together with XOR, and that is XORed again
    // with the driver id's hash. The same timestamp and driver id always give the same string, and
    // the result can be negative, such as "-1234".
    int accidentId = Long.valueOf(timestamp).hashCode() ^ driverId.hashCode();
    return Integer.toString(accidentId);
  }

  public static boolean needsSpeedingData(Context context, String detectorId) {
    // True only when the native library says the detector needs speeding data and the manifest
    // flag does not turn that data off.
    if (cdetectorlib.eventDetectorNeedsSpeedingData(detectorId)) {
      return !ManifestFlags.isSpeedingDataDisabled(context);
    }
    return false;
  }

}
