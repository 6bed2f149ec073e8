/*
 * For each GPS point, updates trip validity and the stationary flag, which becomes tripEnded. The
 * two detectors must be assigned and started must be set before points arrive; before that, points
 * are only logged.
 */
package com.gallevo.sdk.config;

import com.gallevo.sdk.data.GPS;

public final class TripEndDetector {
   public TripValidDetector tripEndFilter;
   public StationaryDetector stationaryDetector;
   public boolean isValid = true;
   public boolean started;
   public boolean tripEnded;

   public final void processGps(GPS point) {
      if (!this.started) {
         GallevoLogger.log("TripEndDetector", "processGPS", "TripEndDetector.processGPS() called when not started", new Object[0]);
      } else {
         Boolean isLocationValid = this.tripEndFilter.update(point);
         // A null result keeps the previous verdict, which starts as valid.
         if (isLocationValid != null) {
            this.isValid = isLocationValid;
         }

         this.stationaryDetector.addPoint(point);
         this.tripEnded = this.stationaryDetector.isStationary();
      }
   }
}
