/*
 * Wraps an activity recognition result as an uploadable DataPoint, keeping its candidate
 * activities as a compact JSON array string in activity. fromActivityRecognitionResult turns the
 * result's probable activities into that string through activityListToJson. getDetectedActivities
 * parses the string back into DetectedActivity objects. The confidence getters and
 * getMostProbableActivity reparse the string on every call, so the JSON written and the JSON read
 * must stay in step.
 */
package com.gallevo.sdk.data;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.gallevo.sdk.config.Clock;
import com.gallevo.sdk.config.DataPoint;
import com.gallevo.sdk.config.GallevoLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** class representing OS activity recognition result. */
public class RecognizedActivity extends DataPoint {
    /**
     * Tag passed to GallevoLogger when parsing the stored JSON fails.
     */
    private static final String LOG_TAG = "RecognizedActivity";

    /**
     * JSON array text such as [{"type":0,"confidence":80}], in the order the result listed its
     * activities; equals and hashCode dereference it, so it must be set.
     */
    public String activity;
    /**
     * Wall-clock time of the recognition, converted from the result's elapsed-realtime millis,
     * unlike the inherited timestamp, which records when this object was built.
     */
    public long generatedAtTimestamp;

    /**
     * Returns the confidence of the first parsed entry whose type matches, 0 when no entry
     * matches, and -1 when the JSON cannot be parsed, so callers can tell a missing activity from
     * unreadable data.
     */
    private int getRequiredActivityConfidence(int activityType) {
        try {
            List<DetectedActivity> activityList = getDetectedActivities();
            for (DetectedActivity detectedActivity : activityList) {
                if (detectedActivity.getType() == activityType) {
                    return detectedActivity.getConfidence();
                }
            }
            return 0;
        } catch (JSONException ex) {
            GallevoLogger.log(
                    LOG_TAG,
                    "getRequiredActivityConfidence",
                    "unable to extract activity recognition result: " + ex.getMessage());
            return -1;
        }
    }

    public DetectedActivity getMostProbableActivity() {
        try {
            List<DetectedActivity> activityList = getDetectedActivities();
            // Takes the first entry, relying on the stored order matching the order in which the
            // result gave its probable activities.
            return activityList.get(0);
        } catch (JSONException ex) {
            GallevoLogger.log(
                    LOG_TAG,
                    "getMostProbableActivity",
                    "unable to extract activity recognition result: " + ex.getMessage());
            // A parse failure is logged and reported as null, not rethrown.
            return null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        RecognizedActivity that = (RecognizedActivity) o;
        if (generatedAtTimestamp != that.generatedAtTimestamp) return false;
        return activity.equals(that.activity);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + activity.hashCode();
        result = 31 * result + (int) (generatedAtTimestamp ^ (generatedAtTimestamp >>> 32));
        return result;
    }

    /**
     * converts OS result into RecognizedActivity object.
     *
     * @param result the raw Activity recognition result from the OS.
     * @return {@link RecognizedActivity} object representing the activity recognized.
     */
    public static RecognizedActivity fromActivityRecognitionResult(
            ActivityRecognitionResult result) {
        RecognizedActivity recognizedActivity = new RecognizedActivity();
        recognizedActivity.timestamp = Clock.getTimestamp();
        recognizedActivity.generatedAtTimestamp =
                Clock.convertElapsedToWallTime(result.getElapsedRealtimeMillis());
        recognizedActivity.activity = activityListToJson(result.getProbableActivities());
        return recognizedActivity;
    }

    private static String activityListToJson(List<DetectedActivity> activityList) {
        // Needed because the loop below ends by overwriting the last character; with no entries
        // that character would be the opening '[' and the output would be "]".
        if (activityList.isEmpty()) {
            return "[]";
        }

        // Used only to presize the builder; an entry longer than this just makes the builder grow.
        final int MAX_DETECTED_ACTIVITY_JSON_LENGTH = 27; // "{\"type\":x,\"confidence\":yy},"
        StringBuilder sb =
                new StringBuilder((activityList.size() * MAX_DETECTED_ACTIVITY_JSON_LENGTH) + 2)
                        .append('[');
        for (DetectedActivity detectedActivity : activityList) {
            sb.append("{\"type\":")
                    .append(detectedActivity.getType())
                    .append(",\"confidence\":")
                    .append(detectedActivity.getConfidence())
                    .append("},");
        }
        // Replaces the trailing comma of the last entry with the closing bracket; for example, two
        // entries give [{"type":0,"confidence":80},{"type":3,"confidence":20}].
        sb.setCharAt(sb.length() - 1, ']');
        return sb.toString();
    }

    /**
     * classify and output the probable detected activities.
     *
     * @return list of probable activities from {@link DetectedActivity}
     * @throws JSONException if underlying data is corrupted.
     */
    public List<DetectedActivity> getDetectedActivities() throws JSONException {
        // Throws JSONException if activity is not a JSON array or an element lacks an integer type
        // or confidence key; the list keeps the array order.
        JSONArray jsonArray = new JSONArray(activity);
        List<DetectedActivity> detectedActivityList = new ArrayList<DetectedActivity>(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            int confidence = jsonObject.getInt("confidence");
            int type = jsonObject.getInt("type");
            detectedActivityList.add(new DetectedActivity(type, confidence));
        }
        return detectedActivityList;
    }

    /**
     * @return confidence level for {@link DetectedActivity#IN_VEHICLE}.
     */
    public int getInVehicleConfidence() {
        return getRequiredActivityConfidence(DetectedActivity.IN_VEHICLE);
    }

    public int getTiltingConfidence() {
        return getRequiredActivityConfidence(DetectedActivity.TILTING);
    }

    @Override
    public int uploadSizeBytes() {
        // A fixed figure, not derived from the length of activity.
        return 128;
    }
}
