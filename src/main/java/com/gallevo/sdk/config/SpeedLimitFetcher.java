/*
 * Builds a JSON request for the posted speed limits along a trip and POSTs it to an endpoint keyed
 * by the SDK key. The body holds the trip start timestamp, the driver id, query points computed
 * from the stored GPS fixes between the trip's start and end plus a filtered copy of the trail,
 * and the full trail. Up to three attempts are made: a 200 returns the response body, a 204
 * returns an empty array, and any other status retries; after three misses, or on a JSON error,
 * the result is null.
 */
package com.gallevo.sdk.config;

import android.content.Context;

import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Trip;
import com.gallevo.sdk.data.TripTrail;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SpeedLimitFetcher {
    private static final String TAG = "SpeedLimitFetcher";
    /**
     * The %s is replaced with the SDK key under Locale.US, so formatting does not depend on the
     * device locale.
     */
    private static final String SPEED_LIMIT_ENDPOINT =
            "https://sdk-backend-api.example/v2/posted_speed_limit?sdkkey=%s";
    private static final String DRIVER_ID_KEY = "driver_id";
    private static final String TIMESTAMP_KEY = "timestamp";
    private static final String SPEED_LIMIT_QUERY_POINTS_KEY = "speed_limit_query_points";
    private static final String TRAIL_KEY = "trail";

    /**
     *
     * @param dataStore {@link DataStore} from where the information is being extracted
     * @param trip to be sent
     * @param context Context
     * @return speed limits for trip id as in the form of byte array
     */
    public static byte[] fetchSpeedLimits(DataStore dataStore, Trip trip, Context context,
                                          List<TripTrail> trail) {
        GallevoSharedPreferences gallevoSharedPreferences = GallevoSharedPreferences
                .getInstance(context);
        String sdkKey = gallevoSharedPreferences.getConfiguration().getSdkKey();
        final String endpoint = String.format(Locale.US, SPEED_LIMIT_ENDPOINT, sdkKey);
        try {
            JSONObject data = new JSONObject();
            data.put(TIMESTAMP_KEY, trip.timestamp);
            data.put(DRIVER_ID_KEY, gallevoSharedPreferences.getDriverId());
            long startTime = trip.timestamp;
            long endTime = trip.timestampEnd;
            // Only the filtered trail feeds the query points; the unfiltered trail is still sent
            // under the trail key below.
            List<TripTrail> trailPoints = SpeedLimitQueryPointGenerator.filterSpeedLimitPoints(trail);
            List<GPS> gpsPoints = dataStore.getGpsBetween(startTime, endTime);
            List<SpeedLimitQueryPoint> speedLimitQueryPoints =
                    SpeedLimitQueryPointGenerator.computeSpeedLimitQueryPoints(gpsPoints, trailPoints);

            JSONArray speedLimitQueryPointArray = new JSONArray();
            for (SpeedLimitQueryPoint point : speedLimitQueryPoints) {
                speedLimitQueryPointArray.put(point.toJson());
            }
            data.put(SPEED_LIMIT_QUERY_POINTS_KEY, speedLimitQueryPointArray);

            JSONArray tripTrails = new JSONArray();
            for (TripTrail tripTrail : trail) {
                tripTrails.put(tripTrail.toJson());
            }
            data.put(TRAIL_KEY, tripTrails);

            // Attempts follow one another with no delay; the empty array returned for 204 lets
            // callers tell no content apart from the null of a failure.
            for (int i = 0; i < 3; ++i) {
                HttpResponse statusPayload = HttpClient.httpPost("speedLimit", context, endpoint,
                        data);
                if (statusPayload.statusCode == 200) {
                    return statusPayload.body;
                } else if (statusPayload.statusCode == 204) {
                    return new byte[0];
                }

            }
        } catch(JSONException e) {
            GallevoLogger.error(TAG, "getSpeedLimits", "getSpeedLimit error:" + e.getMessage());
        }
        return null;
    }
}
