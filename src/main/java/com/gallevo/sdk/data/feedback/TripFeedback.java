/*
 * User feedback on one trip: its timestamp, transportation and traveler modes and a false-trip
 * flag, with a fixed 28-byte upload estimate.
 */
package com.gallevo.sdk.data.feedback;

import com.gallevo.sdk.config.DataPoint;
import com.gallevo.sdk.config.TransportationMode;
import com.gallevo.sdk.config.TravelerMode;

public class TripFeedback extends DataPoint {
  private static final String LOG_TAG = "TripFeedback";

  public long tripTimestamp;
  public TransportationMode transportationMode;
  public TravelerMode travelerMode;
  public boolean falseTrip;

  public String toString() {
    String s = tripTimestamp + " - " + transportationMode;
    // The traveler mode is appended after a slash only when it is set.
    if (travelerMode != null) {
      s += "/" + travelerMode;
    }
    return s;
  }

  @Override
  public int uploadSizeBytes() {
    return 28;
  }

}
