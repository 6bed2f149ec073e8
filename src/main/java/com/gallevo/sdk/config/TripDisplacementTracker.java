/*
 * HighPowerReadyState feeds each GPS point here and replays recentPoints on IN_DRIVE. Displacement
 * must exceed 500, so exactly 500 does not count.
 */
package com.gallevo.sdk.config;

import com.gallevo.sdk.data.GPS;

// this is like DisplacementTracker, but also remembers recent points
public final class TripDisplacementTracker extends DisplacementTracker {

   public SlidingTimeWindow<GPS> recentPoints = new SlidingTimeWindow<>(300, GPS.class);
   public TripDisplacementTracker(long maxTimeWindow) {
      super(maxTimeWindow, 5);
   }

   @Override
   public final synchronized void addPoint(GPS point) {
      // The point is buffered before super.addPoint updates the displacement.
      this.recentPoints.add(point);
      super.addPoint(point);
   }

   public final boolean isDisplacementAboveThreshold() {
      return this.displacement > 500.0D;
   }
}
