/*
 * Creates the intents the SDK sends for a finished drive or an accident, recognizes incoming
 * intents by their action string, and turns a drive-end or drive-analyzed intent into a public
 * DriveInfo. The conversion reads back the Trip parcel and driver id that driveEndIntent stores,
 * looks up that driver's DataStore and builds a TripSummary from it. It then copies trip fields,
 * drive type, user mode, phone position, waypoints, events and score into the caller's DriveInfo.
 * It must run on the main looper, and it marks the store busy and releases it in a finally block.
 */
package com.gallevo.sdk.config;

import android.content.Intent;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.gallevo.sdk.AccidentInfo;
import com.gallevo.sdk.DriveInfo;
import com.gallevo.sdk.DriveScore;
import com.gallevo.sdk.LocationPoint;
import com.gallevo.sdk.LocationPointWithTimestamp;
import com.gallevo.sdk.PhonePosition;
import com.gallevo.sdk.GallevoDriveType;
import com.gallevo.sdk.GallevoEvent;
import com.gallevo.sdk.GallevoUserMode;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripInsight;
import com.gallevo.sdk.data.TripSummary;
import com.gallevo.sdk.data.TripTrail;

import java.util.ArrayList;
import java.util.List;

public final class DriveIntents {

    /**
     * Stores the trip under "data" and the driver id under "driver_id"; populateDriveInfo reads
     * back exactly these two keys, so renaming either one breaks the conversion.
     */
    public static Intent driveEndIntent(Trip trip,String driverId) {
        Intent i = new Intent("com.gallevo.sdk.drive_end");
        i.putExtra("data", trip);
        i.putExtra("driver_id", driverId);
        return i;
    }

    /**
     * The AccidentInfo goes under the same "data" key that drive-end intents use; only the action
     * tells the two apart.
     */
    public static Intent accidentIntent(AccidentInfo accidentInfo) {
        Intent i = new Intent("com.gallevo.sdk.accident");
        i.putExtra("data", accidentInfo);
        return i;
    }

    /**
     * Each is* check calls equals on the literal, so an intent without an action yields false
     * instead of throwing.
     */
    public static boolean isDriveStart(@NonNull Intent intent) {
        String action = intent.getAction();
        return ("com.gallevo.sdk.drive_start".equals(action));
    }

    public static boolean isDriveEnd(@NonNull Intent intent) {
        String action = intent.getAction();
        return ("com.gallevo.sdk.drive_end".equals(action));
    }
    public static boolean isDriveAnalyzed(@NonNull Intent intent) {
        String action = intent.getAction();
        return ("com.gallevo.sdk.drive_analyzed".equals(action));
    }
    /**
     * Returns true if the given intent is a user requested drive resume
     *
     * @return True if user requested drive resume. False otherwise.
     */
    public static boolean isDriveResume(@NonNull Intent intent) {
        String action = intent.getAction();
        return ("com.gallevo.sdk.drive_resume".equals(action));
    }

    /**
     * Returns true if the intent is an accident intent.
     *
     * @return True if the intent reports an accident.
     */
    public static boolean isAccident(@NonNull Intent intent) {
        String action = intent.getAction();
        return ("com.gallevo.sdk.accident".equals(action));
    }


    /**
     * Returns true if the intent corresponds to the system requesting settings check.
     *
     * @param intent Intent to retrieve the intent.
     * @return True if system requests settings check. False otherwise.
     */
    public static boolean isSettings(@NonNull Intent intent) {
        String action = intent.getAction();
        return ("com.gallevo.sdk.settings".equals(action));
    }

    /**
     * Returns false and leaves driveInfo untouched unless the action is drive_end or
     * drive_analyzed and a DataStore exists for the intent's driver id; otherwise it fills
     * driveInfo and returns true. Events are appended to the existing list, so a reused DriveInfo
     * keeps earlier events, and the score is written into the existing driveInfo.score object.
     */
    public static boolean populateDriveInfo(@NonNull Intent intent, @NonNull DriveInfo driveInfo) {
        if (!isDriveEnd(intent) && !isDriveAnalyzed(intent)) {
            return false;
        }
        Trip trip = intent.getParcelableExtra("data");
        String driverId = intent.getStringExtra("driver_id");
        DataStore datastore = DataStore.forDriverId(driverId);
        if (datastore == null) {
            return false;
        }
        // The try starts before the looper assertion, so release runs on the normal return and
        // also when the assertion or summary building throws.
        try {
            ThreadAsserts.assertOnLooper(Looper.getMainLooper());
            datastore.busy = true;

            TripSummary summary = TripUtil.buildTripSummary(trip, datastore);

            // Trip Info
            Trip detailsTrip = summary.trip;
            // The drive id is the start timestamp in decimal, so a trip starting at 1234 ms gets
            // driveId "1234".
            driveInfo.driveId = Long.valueOf(detailsTrip.timestamp).toString();
            driveInfo.trackingId = TripUtil.emptyToNull(detailsTrip.trackingId);
            driveInfo.sessionId = TripUtil.emptyToNull(detailsTrip.sessionId);
            driveInfo.startTimeMillis = detailsTrip.timestamp;
            driveInfo.endTimeMillis = detailsTrip.timestampEnd;

            // Validity wins over trip type: an invalid trip is INVALID whatever its type, and a
            // missing type counts as DRIVE. Bicycle and Transit become NON_DRIVING, and every
            // other type, including Driver and Passenger, is DRIVE.
            if (!detailsTrip.isValid) {
                // Mark this trip as not valid.
                driveInfo.driveType = GallevoDriveType.INVALID;
            } else if (detailsTrip.tripTypeV2 == null) {
                driveInfo.driveType = GallevoDriveType.DRIVE;
            } else {
                switch (detailsTrip.tripTypeV2) {
                    case Bicycle:
                    case Transit:
                        driveInfo.driveType = GallevoDriveType.NON_DRIVING;
                        break;
                    default:
                        driveInfo.driveType = GallevoDriveType.DRIVE;
                }
            }

            // User mode is set only for the Driver and Passenger types; a missing or any other
            // type leaves it null, whether or not the trip is valid.
            if (detailsTrip.tripTypeV2 == null) {
                driveInfo.userMode = null;
            } else {
                switch (detailsTrip.tripTypeV2) {
                    case Driver:
                        driveInfo.userMode = GallevoUserMode.DRIVER;
                        break;
                    case Passenger:
                        driveInfo.userMode = GallevoUserMode.PASSENGER;
                        break;
                    default:
                        driveInfo.userMode = null;
                }
            }

            // Only Mount maps to MOUNT; null and every other position become UNKNOWN.
            if (detailsTrip.phonePosition == null) {
                driveInfo.phonePosition = PhonePosition.UNKNOWN;
            } else {
                switch (detailsTrip.phonePosition) {
                    case Mount:
                        driveInfo.phonePosition = PhonePosition.MOUNT;
                        break;
                    case Unknown:
                    default:
                        driveInfo.phonePosition = PhonePosition.UNKNOWN;
                }
            }

            driveInfo.insurancePeriod =
                    TripUtil.toInsurancePeriod(detailsTrip.insurancePeriod);

            // For an INVALID drive, distance, speeds and waypoints keep whatever values driveInfo
            // already held.
            if (driveInfo.driveType != GallevoDriveType.INVALID) {
                // Add additional information only if its valid trip.
                driveInfo.distanceMeters = detailsTrip.distance;
                driveInfo.averageSpeed = detailsTrip.averageSpeed;
                driveInfo.maxSpeed = detailsTrip.maxSpeed;

                // Waypoints
                List<TripTrail> waypoints = summary.tripTrail;
                // Each trail point becomes a LocationPoint paired with its timestamp, in the order
                // the summary lists them.
                ArrayList<LocationPointWithTimestamp> convertedLocationInfo =
                        new ArrayList<LocationPointWithTimestamp>();
                for (TripTrail w : waypoints) {
                    LocationPoint point = new LocationPoint(w.latitude, w.longitude);
                    convertedLocationInfo.add(
                            new LocationPointWithTimestamp(point, w.timestamp));
                }
                driveInfo.waypoints = convertedLocationInfo;

                // Events and the score are filled for DRIVE only, not for NON_DRIVING.
                if (driveInfo.driveType == GallevoDriveType.DRIVE) {
                    // Event Information
                    for (Event e : summary.events){
                        // Only detections flagged prod are reported, and any event that
                        // toGallevoEvent cannot map (returns null) is dropped.
                        if (e.prod) { // prod detections
                            GallevoEvent convertedEvent = PublicApiUtils.toGallevoEvent(e);
                            if (convertedEvent != null) {
                                driveInfo.events.add(convertedEvent);
                            }
                        }
                    }

                    DriveScore score = driveInfo.score;
                    TripInsight tripInsight = summary.tripInsight;
                    // The insight score is scaled by 100 and rounded, so 0.873 becomes 87; a
                    // missing insight or a negative score gives -1.
                    int gallevoScore =
                            tripInsight != null
                                    && tripInsight.gallevoScore >= 0.0
                                    ? (int) Math.round(summary.tripInsight.gallevoScore * 100)
                                    : -1;
                    score.gallevoScore = gallevoScore;
                }
            }

            return true;
        } finally {
            datastore.release();
        }
    }
}
