/*
 * User feedback on one event: the event and trip timestamps, the event type and whether it was
 * false, with a fixed 32-byte upload estimate.
 */
package com.gallevo.sdk.data.feedback;

import com.gallevo.sdk.config.DataPoint;
import com.gallevo.sdk.config.EventType;

public class EventFeedback extends DataPoint {
  private static final String LOG_TAG = "EventFeedback";

  public long eventTimestamp;
  public long tripTimestamp;
  public EventType eventType;
  public boolean falseEvent;

  public String toString() {
    return eventTimestamp + "@" + tripTimestamp + " " + eventType + " " + falseEvent;
  }

  @Override
  public int uploadSizeBytes() {
    return 32;
  }

}
