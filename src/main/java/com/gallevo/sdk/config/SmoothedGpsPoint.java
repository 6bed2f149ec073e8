/*
 * Holds one smoothed GPS output; the -1 speed and -200 coordinates mark values never computed.
 */
package com.gallevo.sdk.config;

import com.gallevo.sdk.data.GPS;

public final class SmoothedGpsPoint {
  public double estimatedSpeed = -1;
  public double smoothedLatitude = -200;
  public double smoothedLongitude = -200;
  public long timestamp;
  public GPS gps;
}
