/*
 * Helpers for finishing trips and assembling their upload data from the DataStore. getTripTrail
 * rebuilds a time-sorted trail from stored trail markers, the nearest acceptable GPS fixes before
 * and after them, and event endpoints; buildTripSummary and computeTripDistance both build on it.
 * buildTripSummary then trims events, then the trail, then speed limit data, so that together they
 * fit one 196608-byte budget. The other methods read the SDK config, telephony country or stored
 * events, and map strings or enums to SDK types.
 */
package com.gallevo.sdk.config;

import android.content.Context;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gallevo.sdk.GallevoInsurancePeriod;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.SpeedLimitDataPoint;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripInsight;
import com.gallevo.sdk.data.TripSummary;
import com.gallevo.sdk.data.TripTrail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class TripUtil {
    /**
     * Sets the debug timestamp if the trip has an accident that is not a mock collision, or a
     * high confidence near accident.
     */
    private static void markAccidentDebugTimestamp(
            GallevoSharedPreferences pref,
            DataStore storage,
            Trip trip) {
        // Only the first qualifying event matters; the loop stops after setting the timestamp
        // once.
        for (Event event : storage.getEvents(
                    trip.timestamp, trip.timestampEnd, true)) {
            if ((event.eventType == EventType.Accident && !EventUtils.isMockCollision(event))
                        || EventUtils.isHighConfidenceNearAccident(event)) {
                GallevoLogger.log("TripUtil",
                        "setDebugTimestampOnAccident",
                        "Set debug timestamp on accident : %d",
                        trip.timestampEnd);
                // The stored value is the current clock time, not the trip end time that is
                // logged.
                pref.setDebugTimestamp(Clock.getTimestamp());
                break;
            }
        }
    }

    public static TripSummary buildTripSummary(Trip trip, DataStore storage) {
        TripSummary tripSummary = new TripSummary();
        tripSummary.timestamp = trip.timestamp;
        tripSummary.trip = trip;
        tripSummary.tripSummaryVersion = trip.version;

        /* Get the list of events */
        tripSummary.events =
                storage.getEvents(trip.timestamp, trip.timestampEnd, false);

        /* Get the list of trail points */
        tripSummary.tripTrail = getTripTrail(storage, trip.timestamp, trip.timestampEnd);

        // Start and end are both the trip start, so only insights stamped exactly at the trip
        // start match; the first is kept.
        List<TripInsight> insights = storage.getTripInsights(trip.timestamp, trip.timestamp);
        tripSummary.tripInsight = insights.isEmpty() ? null : insights.get(0);

        // The same exact-start lookup, limited to one result.
        List<SpeedLimitDataPoint> speedLimitDataPoints = storage.query(
                SpeedLimitDataPoint.class,
                trip.timestamp,
                trip.timestamp,
                1);
        tripSummary.speedLimitData = speedLimitDataPoints.isEmpty() ? null
                : speedLimitDataPoints.get(0).speedLimitData;

        /* Make sure that the events don't exceed the maximum blob size (196608 bytes) */
        int usedBytes = 0;
        if (tripSummary.events != null) {
            List<Event> localEvents = new ArrayList<>();
            for (int i = 0; i < tripSummary.events.size(); i++) {
                Event event = tripSummary.events.get(i);
                // Past the event-count limit, non-accident events are skipped, but later accidents
                // can still be added, so accidents take priority over the count.
                if (i >= tripSummary.getMaxNumEventsToUpload() &&
                            event.eventType != EventType.Accident) {
                    continue;
                }
                int size;
                // Accidents use their own size estimate.
                if (event.eventType == EventType.Accident) {
                    size = event.uploadSizeBytesForAccident();
                } else {
                    size = event.uploadSizeBytes();
                }
                // The first event that would overflow stops the loop, so later events, accidents
                // included, are dropped even if smaller ones would still fit. Example: with 196000
                // bytes used, a 700-byte event ends the list.
                if (usedBytes + size > 196608) {
                    break;
                }
                localEvents.add(event);
                usedBytes += size;
            }
            // usedBytes now holds the events' total, which the trail budget below subtracts.
            tripSummary.events = localEvents;
        }

        /* Make sure that the trip trail doesn't exceed the maximum blob size */
        if ((tripSummary.tripTrail != null)
                    && !tripSummary.tripTrail.isEmpty()) {
            List<TripTrail> localTrail = new ArrayList<>();

            // Make sure total trail size doesn't exceed the maximum blob size
            int freeSpace = 196608 - usedBytes;
            // estimate the size of a trail point from the first element
            int trailUploadSizeBytes = tripSummary.tripTrail.get(0).uploadSizeBytes();
            // Every point is assumed to be the size of the first one. Example: 96608 bytes free
            // and 40-byte points give 2415 points that fit.
            int pointsThatFit = freeSpace / trailUploadSizeBytes;
            int maxPointsToUpload = 0;
            // When no point fits, localTrail stays empty and the whole trail is dropped.
            if (pointsThatFit > 0) {
                if (pointsThatFit >= tripSummary.getMaxNumTripTrailsToUpload()) {
                    maxPointsToUpload = tripSummary.getMaxNumTripTrailsToUpload();
                } else {
                    maxPointsToUpload = pointsThatFit;
                }
                // spread the eliminated points evenly, always keeping the first and last point
                int eliminateCount = tripSummary.tripTrail.size() - maxPointsToUpload;
                int step = 0;
                // A trail already within the limit makes eliminateCount zero or negative; step
                // then stays 0 and every point is kept.
                if (eliminateCount > 0) {
                    step = tripSummary.tripTrail.size() / (eliminateCount + 1);
                }
                int eliminated = 0;
                for (int i = 0; i < tripSummary.tripTrail.size(); i++) {
                    TripTrail trail = tripSummary.tripTrail.get(i);
                    int size = trail.uploadSizeBytes();
                    if (i == 0 ||
                            i == tripSummary.tripTrail.size() - 1 ||
                            eliminated >= eliminateCount ||
                            step == 0 ||
                            (i+1) % step != 0) {
                        localTrail.add(trail);
                        // Each kept point adds its actual size, not the estimate, and this total
                        // decides whether speed limit data still fits.
                        usedBytes += size;
                    } else {
                        eliminated++;
                    }
                }
            }
            tripSummary.tripTrail = localTrail;
        }

        /* Ignore speed limit information if blob is too big */
        if (tripSummary.speedLimitData != null &&
                (tripSummary.speedLimitData.length >= 196608 -
                        usedBytes)) {
            // Speed limit data survives only if it is strictly smaller than the remaining space;
            // exactly equal drops it.
            tripSummary.speedLimitData = null;
        }
        return tripSummary;
    }

    /**
     * Finishes the trip, setting the debug timestamp first if needed.
     */
    public static void finishTrip(GallevoSharedPreferences pref, DataStore storage, Trip trip) {
        // The debug timestamp is set before the trip is saved.
        markAccidentDebugTimestamp(pref, storage, trip);
        storage.save(trip);
    }


    /**
     * Builds and stores the trip data if no trip insight exists for the trip yet.
     *
     * @param context Android context object.
     * @param trip Trip for which the data has to be stored.
     * @param storage Storage engine to store the data.
     */
    public static void storeTripSummaryIfAbsent(Context context, Trip trip, DataStore storage) {
        // A trip insight stamped at the trip start means a summary was already stored, so nothing
        // is rebuilt.
        List<TripInsight> summaries = storage.getTripInsights(trip.timestamp, trip.timestamp);
        if (summaries != null && !summaries.isEmpty()) {
            return;
        }
        storage.save(TripSummaryBuilder.calculateTripInsight(
                context,
                trip,
                storage.getEvents(trip.timestamp,
                        trip.timestampEnd,
                        true)));
        // Flushes right after the save so the new insight is written out.
        storage.flush();
    }

    public static double computeTripDistance(DataStore storage, Trip trip) {
        List<TripTrail> tripTrails = getTripTrail(storage, trip.timestamp, trip.timestampEnd);
        double distance = 0;
        for (int i = 1; i < tripTrails.size(); i++) {
            // Sums great-circle distances between consecutive sorted trail points, event endpoints
            // included; fewer than two points gives 0.
            distance += GeoMath.haversineMeters(tripTrails.get(i - 1).latitude,
                    tripTrails.get(i - 1).longitude,
                    tripTrails.get(i).latitude,
                    tripTrails.get(i).longitude);
        }
        return distance;
    }

    public static String emptyToNull(String s) {
        // Only the empty string maps to null; null and blank strings pass through unchanged.
        return "".equals(s) ? null : s;
    }

    public static List<TripTrail> getTripTrail(DataStore storage, long start, long end) {
        // Reconstruct trip trail from GPS + TripTrail markers
        List<TripTrail> tripTrail;
        List<GPS> firstChunk;
        List<GPS> lastChunk;
        tripTrail = storage.getTripTrails(start, end);
        // Without markers, one GPS list serves both the forward and the backward search.
        if (tripTrail.isEmpty()) {
            firstChunk = storage.getGpsBetween(start, end);
            lastChunk = firstChunk;
        } else {
            // The chunks stop one millisecond short of the first and last marker timestamps, so
            // the added fixes lie strictly outside the marker span.
            firstChunk = storage.getGpsBetween(start, tripTrail.get(0).timestamp - 1);
            lastChunk =
                    storage.getGpsBetween(
                            tripTrail.get(tripTrail.size() - 1).timestamp + 1,
                            end);
        }

        // Find the first and last GPS that have acceptable accuracy
        GPS first = null;
        for (int i = 0; i < firstChunk.size(); i++) {
            // Fixes with horizontalAccuracy above 30 are skipped; scanning forward picks the
            // earliest acceptable one.
            if (firstChunk.get(i).horizontalAccuracy <= 30) {
                first = firstChunk.get(i);
                break;
            }
        }
        GPS last = null;
        // Scans backward to pick the latest acceptable fix.
        for (int i = lastChunk.size() - 1; i >= 0;  i--) {
            if (lastChunk.get(i).horizontalAccuracy <= 30) {
                last = lastChunk.get(i);
                break;
            }
        }

        // Prepend the first good GPS and append the last good GPS
        if (first != null) {
            tripTrail.add(0, TripTrail.getTripTrailPoint(first));
        }
        if (last != null) {
            tripTrail.add(TripTrail.getTripTrailPoint(last));
        }

        // An empty trail returns here, so events alone never produce a trail.
        if (tripTrail.isEmpty()) {
            return tripTrail;
        }

        // Add the start and end points of each event to the trip trail
        List<Event> events = storage.getEvents(start, end, true);
        // Each event adds two points, at its start and end times and positions.
        for (Event event : events) {
            TripTrail startPoint = new TripTrail();
            startPoint.timestamp = event.timestamp;
            startPoint.latitude = event.latitudeStart;
            startPoint.longitude = event.longitudeStart;
            tripTrail.add(startPoint);

            TripTrail endPoint = new TripTrail();
            endPoint.timestamp = event.timestampEnd;
            endPoint.latitude = event.latitudeEnd;
            endPoint.longitude = event.longitudeEnd;
            tripTrail.add(endPoint);
        }

        // Sort the trip trail points
        Collections.sort(tripTrail, new Comparator<TripTrail>() {
            @Override
            public int compare(final TripTrail lhs, final TripTrail rhs) {
                // Sorts by ascending timestamp; Collections.sort is stable, so equal timestamps
                // keep their insertion order.
                if (lhs.timestamp < rhs.timestamp) {
                    return -1;
                } else if (lhs.timestamp == rhs.timestamp) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });

        return tripTrail;
    }

    public static  String getNetworkCountryCode(Context context) {
        // A missing telephony service yields an empty string.
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return "";
        }
        String countryCode = tm.getNetworkCountryIso();
        // Falls back to the SIM country when the network country is empty, then lowercases with
        // the US locale so the result doesn't depend on the device locale.
        if (countryCode.isEmpty()) {
            countryCode = tm.getSimCountryIso();
        }
        return countryCode.toLowerCase(Locale.US);
    }

    public static long getEndAfterPhoneTap(DataStore storage, long start, long end) {
        Event phoneTapEvent = null;
        // Events are read in ascending order, so the loop finds the earliest phone tap in the
        // range.
        List<Event> events = storage.query(
                Event.class, start, end, -1, DataStore.Order.ASCENDING);
        for (Event ev : events) {
            if (ev.eventType == EventType.PhoneTap) {
                phoneTapEvent = ev;
                break;
            }
        }
        if (phoneTapEvent != null) {    // phone tap event found
            // Returns one millisecond after the tap ends; without a tap, start is returned
            // unchanged.
            return (phoneTapEvent.timestampEnd + 1);
        }

        return start;
    }

    // Returns the auto start config for auto-started trips, null otherwise
    public static AutoStartConfig getAutoStartSettings(@NonNull Trip trip, Context context) {
        AutoStartConfig autoStartConfig = null;
        GallevoImpl2 impl = GallevoImpl2.getOrCreateInstance(context);
        // Returns null when there is no instance or the trip was not auto-started.
        if (impl != null && trip.isAutoStart()) {
            SdkConfig config = impl.getAccountStore().getSdkConfig();
            autoStartConfig = config.autoStartConfig;
        }
        return autoStartConfig;
    }

    public static boolean isRecordingEnabled(Context context) {
        GallevoImpl2 impl = GallevoImpl2.getOrCreateInstance(context);
        SdkConfig config = impl.getAccountStore().getSdkConfig();
        // Compared with Boolean.TRUE, so a null setting counts as disabled.
        return config.telematicsConfig.audioRecording == Boolean.TRUE;
    }

    @Nullable
    public static TripEndReason parseTripEndReason(@NonNull String reason) {
        // Matching is exact and case-sensitive; any other string, including the empty one, returns
        // null.
        switch (reason) {
            case "Teardown":
                return TripEndReason.Teardown;
            case "FalseDetection":
                return TripEndReason.FalseDetection;
            case "LowDisplacement":
                return TripEndReason.LowDisplacement;
            case "WalkingDetector":
                return TripEndReason.WalkingDetector;
            case "DriveTimeout":
                return TripEndReason.DriveTimeout;
            case "ManualStop":
                return TripEndReason.ManualStop;
            case "InvalidTrip":
                return TripEndReason.InvalidTrip;
            case "AutoOff":
                return TripEndReason.AutoOff;
            case "WalkingActivity":
                return TripEndReason.WalkingActivity;
            case "ManualStart":
                return TripEndReason.ManualStart;
            case "PartialTrip":
                return TripEndReason.PartialTrip;
            default:
                return null;
        }
    }

    public static GallevoInsurancePeriod toInsurancePeriod(DrivePeriod drivePeriod) {
        // A null period returns null, and the default branch returns null for any other constant.
        if (drivePeriod == null) {
            return null;
        } else {
            switch (drivePeriod) {
                case Period1:
                    return GallevoInsurancePeriod.Period1;
                case Period2:
                    return GallevoInsurancePeriod.Period2;
                case Period3:
                    return GallevoInsurancePeriod.Period3;
                default:
                    return null;
            }
        }
    }

    @NonNull
    public static MountType getMountType(Trip trip) {
        MountType mountType = MountType.Unknown;

        // Example: mountFraction 0.8 gives Mount, while 0.79 gives Unknown; no other type is ever
        // returned.
        if (trip.mountFraction >= 0.8) {
            mountType = MountType.Mount;
        }
        return mountType;
    }
}
