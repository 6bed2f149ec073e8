/*
 * Wraps a GPS sample as a CGps, handing every value to the base constructor while also keeping its
 * own final copy of each field. Every getter is overridden to return the Java-side copy, so reads
 * never go to the base class getters.
 */
package com.gallevo.sdk.config;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.swig.CGps;

public final class GpsLocation extends CGps {
  private final double latitude;
  private final double longitude;
  private final int altitude;
  private final double rawSpeed;
  private final int heading;
  private final int course;
  private final int horizontalAccuracy;
  private final int verticalAccuracy;
  private final double estimatedSpeed;
  private final double smoothedLatitude;
  private final double smoothedLongitude;
  private final long timestamp;

  /**
   * Arguments are forwarded positionally, with timestamp placed before estimatedSpeed to match the
   * CGps constructor. Because several parameters share the int or double type, swapping two of
   * them would still compile but would assign the wrong values.
   */
  private GpsLocation(double latitude, double longitude, int altitude, double rawSpeed, int heading,
      int course, int horizontalAccuracy, int verticalAccuracy, long timestamp,
      double estimatedSpeed, double smoothedLatitude, double smoothedLongitude) {
    super(latitude, longitude, altitude, rawSpeed, heading, course, horizontalAccuracy,
        verticalAccuracy, timestamp, estimatedSpeed, smoothedLatitude, smoothedLongitude);
    this.latitude = latitude;
    this.longitude = longitude;
    this.altitude = altitude;
    this.rawSpeed = rawSpeed;
    this.heading = heading;
    this.course = course;
    this.horizontalAccuracy = horizontalAccuracy;
    this.verticalAccuracy = verticalAccuracy;
    this.estimatedSpeed = estimatedSpeed;
    this.smoothedLatitude = smoothedLatitude;
    this.smoothedLongitude = smoothedLongitude;
    this.timestamp = timestamp;
  }

  /**
   * Each GPS value is read once here, so later changes to the GPS object do not reach this
   * instance.
   */
  public GpsLocation(GPS gps) {
    this(gps.latitude, gps.longitude, gps.altitude, gps.rawSpeed, gps.heading,
        gps.course, gps.horizontalAccuracy, gps.verticalAccuracy, gps.timestamp,
        gps.estimatedSpeed, gps.smoothedLatitude, gps.smoothedLongitude);
  }

  @Override
  public double getLatitude() {
    return latitude;
  }

  @Override
  public double getLongitude() {
    return longitude;
  }

  @Override
  public int getAltitude() {
    return altitude;
  }

  @Override
  public double getRawSpeed() {
    return rawSpeed;
  }

  @Override
  public int getHeading() {
    return heading;
  }

  @Override
  public int getCourse() {
    return course;
  }

  @Override
  public int getHorizontalAccuracy() {
    return horizontalAccuracy;
  }

  @Override
  public int getVerticalAccuracy() {
    return verticalAccuracy;
  }

  @Override
  public double getEstimatedSpeed() {
    return estimatedSpeed;
  }

  @Override
  public double getSmoothedLatitude() {
    return smoothedLatitude;
  }

  @Override
  public double getSmoothedLongitude() {
    return smoothedLongitude;
  }

  @Override
  public long getTimestamp() {
    return timestamp;
  }
}
