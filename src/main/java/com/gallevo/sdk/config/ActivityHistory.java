/*
 * Holds the reason a trip started plus the current and previous recognized activity. The
 * one-argument constructor leaves both activities null, so readers such as MaybeInDriveState check
 * them before reading confidences.
 */
package com.gallevo.sdk.config;

import com.gallevo.sdk.data.RecognizedActivity;

public final class ActivityHistory {
   TripStartReason startReason;
   RecognizedActivity currentActivity;
   RecognizedActivity previousActivity;

   public ActivityHistory(TripStartReason reason, RecognizedActivity current, RecognizedActivity previous) {
      this.previousActivity = previous;
      this.startReason = reason;
      this.currentActivity = current;
   }


   public ActivityHistory(TripStartReason reason) {
      this.startReason = reason;
      this.currentActivity = null;
      this.previousActivity = null;
   }

}
