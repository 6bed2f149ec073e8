/*
 * Marks a trip stationary once a DisplacementTracker over the given time window reports a
 * displacement from 0 up to, but not including, 200. The flag is sticky, because no later point
 * clears it.
 */
package com.gallevo.sdk.config;

import com.gallevo.sdk.data.GPS;

public final class StationaryDetector {
   private final DisplacementTracker tracker;
   private boolean isStationary = false;
   private long lastStationaryTimestamp = -1;

   public StationaryDetector(long maxTimeWindow) {
      this.tracker = new DisplacementTracker(maxTimeWindow, 10);
   }

   public synchronized final void addPoint(GPS point) {
      this.tracker.addPoint(point);

      double distance = this.tracker.displacement;
      long minGpsTimestamp = this.tracker.minGpsTimestamp;
      // Negative displacement is skipped; for example, 150 sets the flag, while 250 leaves it
      // unchanged.
      if (distance < 0.0D || distance >= 200.0D) {
         return;
      }

      isStationary = true;
      lastStationaryTimestamp = minGpsTimestamp;
   }

   public synchronized final boolean isStationary() {
      return isStationary;
   }
}
