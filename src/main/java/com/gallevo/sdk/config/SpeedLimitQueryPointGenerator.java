package com.gallevo.sdk.config;

import androidx.annotation.VisibleForTesting;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.TripTrail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class provides operation over raw GPS datapoints and TripTrail datapoints to compute the list of SpeedLimitQueryPoint
 * to be used for speed limit detection.
 */
public final class SpeedLimitQueryPointGenerator {
    /**
     * This goes over the GPS points and TripTrail and generates SpeedLimitQueryPoints. For each
     * trip trail pair we take the gps in the middle between the indices of their matching gps
     * points and make a query point from it.
     *
     * @param gpsList the list of gps in sorted order by timestamp
     * @param tripTrailList the list of trip trail points
     *
     * @return list of {@link SpeedLimitQueryPoint}
     */
    @VisibleForTesting
    public static List<SpeedLimitQueryPoint> computeSpeedLimitQueryPoints(
            List<GPS> gpsList,
            List<TripTrail> tripTrailList) {

        // binarySearch needs gpsList to be sorted by timestamp; otherwise matches are undefined.
        List<Long> gpsTimestampList = new ArrayList<>();
        for (int i = 0; i < gpsList.size(); i++) {
            gpsTimestampList.add(gpsList.get(i).timestamp);
        }

        List<SpeedLimitQueryPoint> query = new ArrayList<>();
        // Estimate the middle of each pair of TripTrail markers
        int missingMatchCount = 0;
        for (int i = 1; i < tripTrailList.size(); i++) {
            TripTrail start = tripTrailList.get(i - 1);
            TripTrail end = tripTrailList.get(i);
            // A negative index means there is no exact timestamp match; that pair is skipped and
            // counted.
            int startIndex = Collections.binarySearch(gpsTimestampList, start.timestamp);
            int endIndex = Collections.binarySearch(gpsTimestampList, end.timestamp);

            // ensure that both timestamp can be found in the gps list timestamps
            if (startIndex < 0 || endIndex < 0) {
                missingMatchCount++;
                continue;
            }

            // Middle index of the matched pair; for example indices 4 and 9 give 6.
            int mIndex = (startIndex + endIndex) / 2;
            // Both indices come from the list itself, so this bound is never exceeded unless the
            // list changes.
            if (mIndex >= gpsList.size()) {
                continue;
            }
            GPS center = gpsList.get(mIndex);

            SpeedLimitQueryPoint queryPoint = new SpeedLimitQueryPoint();
            // Each query point is keyed by the start marker of its pair; n markers give at most n
            // - 1 points.
            queryPoint.speedLimitBeginTimestamp = start.timestamp;
            queryPoint.rawSpeed = center.estimatedSpeed;
            queryPoint.latitude = center.smoothedLatitude;
            queryPoint.longitude = center.smoothedLongitude;
            // The bearing is cast to int, which truncates the fraction; 359.7 becomes 359.
            queryPoint.course = (int)computeBearingDegree(
                    start.latitude,
                    start.longitude,
                    end.latitude,
                    end.longitude);
            query.add(queryPoint);
        }
        reportMissingMatches(missingMatchCount);
        return query;
    }

    // Initial bearing from the start to the end point, in degrees within [0, 360)
    private static double computeBearingDegree(
            double startLatitude,
            double startLongitude,
            double endLatitude,
            double endLongitude) {
        double startLatitudeRadians = Math.toRadians(startLatitude);
        double endLatitudeRadians = Math.toRadians(endLatitude);
        double longitudeDeltaRadians = Math.toRadians(endLongitude - startLongitude);
        // atan2 gives values in (-180, 180]; adding 360 and taking the remainder maps them into
        // [0, 360), so -90 becomes 270.
        return (Math.toDegrees(Math.atan2(
                Math.sin(longitudeDeltaRadians) * Math.cos(endLatitudeRadians),
                Math.cos(startLatitudeRadians) * Math.sin(endLatitudeRadians)
                        - Math.sin(startLatitudeRadians) * Math.cos(endLatitudeRadians)
                        * Math.cos(longitudeDeltaRadians))) + 360.0) % 360.0;
    }

    private static void reportMissingMatches(int missingMatchCount) {
        // Nothing is logged when every pair matched.
        if (missingMatchCount <= 0) {
            return;
        }
        String warning = "Speed limit marked pts in Trip Trail don't match GPS timestamp: " +
                missingMatchCount;
        GallevoLogger.log(
                "SpeedLimitQueryPointGenerator",
                "computeSpeedLimitQueryPoints",
                warning);
        ErrorReporter.log(warning);
    }

    public static List<TripTrail> filterSpeedLimitPoints(List<TripTrail> tripTrailsList) {
        List<TripTrail> filteredList = new ArrayList<>();
        for (TripTrail trail: tripTrailsList) {
            if (trail.isSpeedLimitPoint) {
                filteredList.add(trail);
            }
        }
        return filteredList;
    }
}
