/*
 * Builds one accident summary for a trip and sends it through an SQS uploader. create decodes the
 * SDK key from shared preferences, turns it into AWS credentials and an uploader, and passes them
 * to the private constructor. run first checks the manifest flag and the data store and uploader
 * for null. It then looks up the upload timestamp that UploadConditions computes for the
 * AccidentSummary type from the current DeviceState. Only a trip that started at or before that
 * timestamp gets its events read and sent, with up to three attempts.
 */
package com.gallevo.sdk.config;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.amazonaws.auth.BasicAWSCredentials;
import com.gallevo.sdk.data.AccidentSummary;
import com.gallevo.sdk.data.Trip;

import java.util.ArrayList;
import java.util.List;

public final class AccidentUploadTask implements Runnable {
    private static final String TAG = "AccidentUploadTask";
    private final Context context;
    private DataStore datastore;
    private Trip trip;
    private long timestamp;
    private SQSUploader uploader;

    @Override
    public final void run() {
        if (ManifestFlags.isUploadDisabled(context)) {
            GallevoLogger.log(TAG, "run", "Upload disabled in manifest");
            return;
        }

        if (datastore == null || uploader == null) {
            GallevoLogger.log(TAG,"run", "Couldn't complete AccidentUploadTask as datastore or uploader is NULL.");
            return;
        }

        GallevoSharedPreferences pref = GallevoSharedPreferences.getInstance(context);
        UploadSdkConfig config = pref.getSdkConfig().upload;

        // Stays -1 when the upload config is missing, lists no enabled types, or has no
        // AccidentSummary entry, so the check below then passes only for trip timestamps of -1 or
        // less.
        long lastUploadedTimestamp = -1;
        List<DataTypeUploadConfig> configs;

        if (config != null && (configs = config.enabledTypesUploadConfig) != null) {
            DeviceState state = DeviceState.getState(this.context, config);

            for (final DataTypeUploadConfig typeConfig : configs) {
                if (typeConfig.dataType == DataType.AccidentSummary) {
                    // Only the first AccidentSummary entry counts; the break stops the scan there.
                    lastUploadedTimestamp = UploadConditions.computeUploadTimestamp(typeConfig, state);
                    break;
                }
            }
        }

        // Example: with a computed timestamp of 1000, a trip stamped 900 is summarised and sent,
        // while a trip stamped 1100 leaves run without uploading.
        if (this.trip.timestamp <= lastUploadedTimestamp) {
            // Build the accident summary for this trip
            final List<AccidentSummary> list = new ArrayList<>(1);
            final long accidentTimestamp = this.timestamp;

            AccidentSummary summary = new AccidentSummary();
            summary.timestamp = accidentTimestamp;
            summary.trip = this.trip;
            // Events are read for the span from the trip's start to the accident timestamp.
            summary.events = this.datastore.getEvents(trip.timestamp, accidentTimestamp, false);
            
            list.add(summary);

            int count = 0;
            // count is raised before each call, so uploadDataPoints runs at most three times. A
            // positive return ends the loop early. If all three calls return zero or less, the
            // task ends with no log.
            while (count < 3) {
                count++;
                long uploadedTill = this.uploader.uploadDataPoints(list);

                // Try up to 3 times until the upload succeeds.
                if (uploadedTill > 0) {
                    break;
                }
            }
        }
    }

    @Nullable
    public static AccidentUploadTask create(Context context, DataStore store, Trip trip, long timestamp) {
        // create returns null when the SDK key cannot be decoded, so callers must check the result
        // before scheduling it.
        GallevoSharedPreferences pref = GallevoSharedPreferences.getInstance(context);

        String driverId      = pref.getDriverId();
        String applicationId = pref.getApplicationId();
        String userId        = pref.getConfiguration().getDriverId();

        String sdkKey = pref.getSdkConfig().sdkKey;
        SdkKey key = SdkKeyCodec.decodeSdkKey(sdkKey);

        if (key == null) {
            GallevoLogger.log(TAG, "create", "Couldn't initialize the uploader. SDK key is NULL.");
            return null;
        }

        BasicAWSCredentials credentials = new BasicAWSCredentials(key.awsAccessKey, key.awsSecretKey);
        // The uploader is built with the application, driver and configured driver ids from
        // preferences and the key's handle.
        SQSUploader sqsUploader = new SQSUploader(applicationId, driverId, userId, key.awsHandle, credentials);

        return new AccidentUploadTask(context, store, trip, timestamp, sqsUploader);
    }

    /**
     * The constructor is private, so code outside the class gets instances only through create.
     */
    @VisibleForTesting
    private AccidentUploadTask(Context context, DataStore datastore, Trip trip, long timestamp, SQSUploader uploader) {
        this.context = context;
        this.trip = trip;
        this.timestamp = timestamp;
        this.datastore = datastore;
        this.uploader = uploader;
    }
}
