package com.gallevo.sdk.config;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.VisibleForTesting;

import com.amazonaws.auth.BasicAWSCredentials;
import com.gallevo.sdk.data.ClientSnapshot;
import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.Trip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs one upload cycle: trip analysis, configured data types, event windows, the client snapshot,
 * debug logs, then debug data. Returns 0 on success, 1 when no uploader exists, 2 on interruption
 * or any other failure.
 */
public final class UploaderTask {
    private static final String TAG = "UploaderTask";
    private final GallevoSharedPreferences settings;
    private final DataStore dataStore;
    private final DebugDataUploader debugDataUploader;
    private Context context;
    /**
     * Shared across every uploadDataType call in this task's life and never reset, so three failed
     * uploads in total stop all later type uploads too.
     */
    private int retryCount = 0;
    private String driverId;
    private SQSUploader uploader;
    private LogFileUploader logFileUploader;

    private static final EnumSet<DataType> uploadableTypes;

    static {
        // Types outside this set are skipped by uploadTypes even if the SDK config enables them.
        uploadableTypes = EnumSet.copyOf(DataTypeRegistry.getDataTypes());
    }

    /**
     * Padding added before the start and after the end of each event when building event windows.
     */
    @VisibleForTesting
    static final long eventPaddingMillis = TimeUnit.SECONDS.toMillis(12);

    @VisibleForTesting
    public static boolean testUploadDisabled = false;

    public final int runJob() {
        GallevoLogger.always(TAG, "runJob", "uploaderTask running for: " + driverId);

        TripAnalyzerTask tripAnalyzerTask = new TripAnalyzerTask(context, dataStore);
        // Trip analysis runs before the upload-disabled check, so it happens even when nothing
        // will be uploaded.
        tripAnalyzerTask.run();

        /**
         * If current device is configured to disable uploads, just return.
         *
         * @see ManifestFlags#isUploadDisabled(Context)
         */
        if (testUploadDisabled || ManifestFlags.isUploadDisabled(context)) {
            return 0;
        }

        // The uploader stays null when upload was disabled at construction time or when the SDK
        // key could not be decoded.
        if (this.uploader == null) {
            GallevoLogger.always(TAG, "runJob", "uploader is NULL. Cannot continue uploader task.");
            return 1;
        }

        SdkConfig sdkConfig = GallevoSharedPreferences.getInstance(this.context).getSdkConfig();

        // upload config
        UploadSdkConfig uploadSdkConfig = sdkConfig.upload;

        DeviceState deviceState = DeviceState.getState(this.context, uploadSdkConfig);
        int returnValue;

        try {
            DataPointFetcher fetcher = new DataPointFetcher(dataStore, sdkConfig);
            ClientSnapshot snapshot = dataStore.getClientSnapshot();

            long startUploadedBytes = this.uploader.uploadedBytes;

            // Upload types configured in sdk config.
            returnValue = uploadTypes(uploadSdkConfig, snapshot, fetcher, deviceState);

            // Upload event windows
            returnValue = (returnValue == 0) ? uploadEventWindows(uploadSdkConfig, snapshot, fetcher, deviceState) : returnValue;

            if (returnValue == 0) {
                // The snapshot is stamped and saved only after every earlier upload step
                // succeeded, so a failure leaves the stored snapshot at its last per-batch save.
                snapshot.timestamp = Clock.getTimestamp();
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                // The snapshot itself is sent only when ClientSnapshot is among the enabled types;
                // uploadTypes always skips it so that it goes last, carrying the final watermarks.
                if (hasClientSnapshot(uploadSdkConfig.enabledTypesUploadConfig)) {
                    this.uploader.uploadDataPoints(Collections.singletonList(snapshot));
                }

                dataStore.save(snapshot);
                dataStore.flush();

                GallevoLogger.always(TAG, "uploadData", "Uploaded bytes in this cycle: %d",
                        (this.uploader.uploadedBytes - startUploadedBytes));
                returnValue = 0;
            }

            // Logs.
            if (returnValue == 0) {
                SdkLogConfig primaryConfig = SdkConfigSerializer.getLogConfig(sdkConfig);
                returnValue = logFileUploader.uploadDebugData(primaryConfig, deviceState);
            }
        } catch (InterruptedException e) {
            // Interruption skips the debug data upload below.
            return 2;
        }

        // Upload debug information
        debugDataUploader.upload(sdkConfig.upload);

        // isInterrupted does not clear the flag, unlike the Thread.interrupted checks above, so
        // the interrupt stays visible to the caller.
        if (Thread.currentThread().isInterrupted()) {
            // If we were interrupted, we have to return interrupted to inform the framework that
            // we've been interrupted.
            return 2;
        }

        if (returnValue == 0) {
            return 0;
        } else {
            // Any nonzero result, including 1 from uploadDataType, is reported as 2.
            return 2;
        }
    }

    /**
     * Broadcasts one upload attempt's outcome, duration, wifi state and byte count inside the app.
     */
    private void broadcastNetworkEvent(boolean isSuccess, long duration, DeviceState deviceState,
                                       long uploadSize) {
        BroadcastHelper broadcastHelper = BroadcastHelper.getInstance(context);
        NetworkEvent networkEvent = new NetworkEvent("upload", isSuccess,
                deviceState.wifi, uploadSize, duration);

        Intent intent = new Intent();
        intent.setAction("network_event");
        intent.putExtra("network_event", networkEvent);
        broadcastHelper.sendBroadcast(intent);
    }

    /**
     * Creates an `UploaderTask` object to upload data to a server.
     *
     * @param context   context used for preloading types, it becomes an inner part of the class
     *                  inorder to avoid passing around.
     */
    public UploaderTask(Context context) {
        this.context = context;
        this.settings = GallevoSharedPreferences.getInstance(context);
        this.dataStore = DataStore.getInstance();
        this.driverId = this.settings.getDriverId();
        debugDataUploader = new DebugDataUploader(context, dataStore.debugStore);
        logFileUploader = new LogFileUploader(context, driverId);
        // When uploads are disabled the uploader is never created; runJob returns before checking
        // for null.
        if (testUploadDisabled || ManifestFlags.isUploadDisabled(this.context)) {
            return;
        }
        this.initUploader();
    }

    /**
     * Takes the uploader and store directly and never calls initUploader or checks the
     * upload-disabled flag.
     */
    public UploaderTask(Context context, String driverId, DataStore dataStore,
                        SQSUploader uploader) {
        this.context = context;
        this.driverId = driverId;
        this.dataStore = dataStore;
        this.uploader = uploader;
        debugDataUploader = new DebugDataUploader(context, dataStore.debugStore);
        this.settings = GallevoSharedPreferences.getInstance(context);
        this.logFileUploader = new LogFileUploader(context, driverId);
    }

    /**
     * Uploads each enabled data type up to its policy-computed timestamp. Returns 0 when the list
     * is null or empty or all uploads succeed, otherwise the first nonzero result.
     */
    private int uploadTypes(UploadSdkConfig sdkConfig, ClientSnapshot snapshot,
                            DataPointFetcher fetcher, DeviceState initialDeviceState)
            throws InterruptedException {
        List<DataTypeUploadConfig> uploadConfigs = sdkConfig.enabledTypesUploadConfig;

        if (uploadConfigs == null || uploadConfigs.isEmpty()) {
            return 0;
        }

        for (DataTypeUploadConfig uploadConfig : uploadConfigs) {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

            if (!uploadableTypes.contains(uploadConfig.dataType)) {
                continue;
            }

            DataType dataType = uploadConfig.dataType;
            // ClientSnapshot is left to runJob, which sends it after all other types.
            if (dataType == null || dataType == DataType.ClientSnapshot) {
                continue;
            }

            long uploadTimestamp = UploadConditions.computeUploadTimestamp(
                    uploadConfig, initialDeviceState);

            // A non-positive timestamp means the policy does not allow this type now.
            if (uploadTimestamp > 0) {
                int returnValue = uploadDataType(dataType, fetcher, snapshot, uploadTimestamp,
                                                 initialDeviceState, null, false);
                if (returnValue != 0) {
                    return returnValue;
                }
            }
        }
        return 0;
    }

    /**
     * Merges padded events from configured detectors into time windows and uploads each enabled
     * type's data inside them. Returns 0 when nothing is configured or found.
     */
    private int uploadEventWindows(UploadSdkConfig uploadSdkConfig, ClientSnapshot snapshot,
                                   DataPointFetcher fetcher, DeviceState initialDeviceState)
            throws InterruptedException {
        // Return if
        //   - Event data upload config is null
        //   - Event ids are not configured
        //   - enabled upload types are not configured
        if (uploadSdkConfig.eventDataUploadConfig == null ||
                uploadSdkConfig.eventDataUploadConfig.eventDetectorIds == null ||
                uploadSdkConfig.eventDataUploadConfig.enabledUploadTypes == null ||
                uploadSdkConfig.eventDataUploadConfig.enabledUploadTypes.isEmpty() ||
                uploadSdkConfig.eventDataUploadConfig.eventDetectorIds.isEmpty()) {
            return 0;
        }

        EventDataUploadConfig eventConfig = uploadSdkConfig.eventDataUploadConfig;
        List<String> eventIds = eventConfig.eventDetectorIds;
        List<DataTypeUploadConfig> enabledUploadTypes = eventConfig.enabledUploadTypes;

        // Find the minimum watermark of all types that are scheduled for upload
        long overallMinWatermark = Long.MAX_VALUE;
        for (DataTypeUploadConfig uploadConfig : enabledUploadTypes) {
            if (uploadConfig.dataType == null) {
                continue;
            }

            long watermark = snapshot.getEventDataUploadWatermark(uploadConfig.dataType);
            overallMinWatermark = (overallMinWatermark > watermark) ? watermark : overallMinWatermark;
        }

        // Compute event windows that need to be uploaded
        List<TimeRange> eventWindows = new ArrayList<>();

        // Only one trip is used; events after its end are left for a later cycle.
        Trip trip = dataStore.getTripInRange(overallMinWatermark, Clock.getTimestamp());

        if( trip != null) {

            // Iterate all the events created since watermark time.
            RecordIterator<Event> eventsIterator = new RecordIterator<Event>(this.dataStore,
                    Event.class, overallMinWatermark, trip.timestampEnd);
            TimeRange currentRange = null;
            while (eventsIterator.hasNext()) {
                Event event = eventsIterator.nextRecord();

                // The merge assumes the iterator returns events ordered by start time.
                if (eventIds.contains(event.eventDetectorId)) {
                    long startTimeWithPadding = event.timestamp - eventPaddingMillis;
                    long endTimeWithPadding = event.timestampEnd + eventPaddingMillis;

                    // Initialize range
                    if (currentRange == null) {
                        currentRange = new TimeRange(startTimeWithPadding, endTimeWithPadding);
                    }

                    // Create a single time range for overlapping events.
                    // Start of event is within the time range, while the end of event is not.
                    if (startTimeWithPadding <= currentRange.end &&
                            endTimeWithPadding > currentRange.end) {
                        currentRange = new TimeRange(currentRange.start, endTimeWithPadding);
                    }
                    // Time range is distinct
                    else if (startTimeWithPadding > currentRange.end) {
                        eventWindows.add(currentRange);
                        currentRange = new TimeRange(startTimeWithPadding, endTimeWithPadding);
                    }
                }
            }

            // Add the last accumulated event in the range.
            if (currentRange != null) {
                eventWindows.add(currentRange);
            }
        }

        if (eventWindows.isEmpty()) {
            return 0;
        }

        // Iterate through every upload type and upload event data windows
        for (DataTypeUploadConfig uploadConfig : enabledUploadTypes) {

            DataType dataType = uploadConfig.dataType;

            // Proceed to upload only if
            //   - DataType is specified
            //   - Device is connected to Network
            //   - Upload policy for this type is satisfied
            if (dataType == null || !initialDeviceState.networkAvailable) {
                continue;
            }

            boolean isUploadAllowed = UploadConditions.isUploadAllowed(
                    uploadConfig.onlyOnWifi == Boolean.TRUE,
                    uploadConfig.onlyWhenCharging == Boolean.TRUE, initialDeviceState);

            if (isUploadAllowed) {
                int returnValue = uploadDataType(uploadConfig.dataType, fetcher, snapshot, -1,
                        initialDeviceState, eventWindows, true);
                if (returnValue != 0) {
                    return returnValue;
                }
            }
        }
        return 0;
    }

    /**
     * Uploads one type in batches until nothing remains, three failures are reached, or the thread
     * is interrupted. After each successful batch the watermark is advanced and the snapshot
     * saved, so progress survives a later failure.
     */
    private int uploadDataType(DataType dataType, DataPointFetcher fetcher, ClientSnapshot snapshot,
                               long uploadTimestamp, DeviceState initialDeviceState,
                               List<TimeRange> eventWindows, boolean isEventUpload)
            throws InterruptedException {

        // If the retry has already been done 3 times, skip further attempts to upload
        while (retryCount < 3) {

            // Check if the current uploader thread is interrupted
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

            List<? extends DataPoint> dataPoints;
            if (isEventUpload) {
                long watermark = snapshot.getEventDataUploadWatermark(dataType);
                List<TimeRange> fetchRanges = new ArrayList<>();
                // The windows are ascending and disjoint, so everything before the first window
                // ending past the watermark has already been uploaded.
                int currentWindowIndex = 0;

                // Find the first time range (startTime and endTime) in the list of time ranges
                // that we need to upload, such that the endTime is greater than watermark
                while (currentWindowIndex < eventWindows.size() &&
                        eventWindows.get(currentWindowIndex).end <= watermark) {
                    currentWindowIndex++;
                }

                // If all event windows have already been uploaded, there is nothing to upload
                if (currentWindowIndex < eventWindows.size()) {
                    // Get the time window that the watermark is in.
                    TimeRange timeRange = eventWindows.get(currentWindowIndex);
                    // Adjust start of first event window to the watermark times.
                    fetchRanges.add(new TimeRange(Math.max(watermark + 1, timeRange.start),
                            timeRange.end));
                    for (int i = currentWindowIndex + 1; i < eventWindows.size(); i++) {
                        fetchRanges.add(eventWindows.get(i));
                    }
                }
                dataPoints = fetcher.fetchDataPointsForWindows(dataType, fetchRanges);
            }
            else {
                // Fetches at most 10000 points per batch, from just after the stored watermark up
                // to uploadTimestamp.
                dataPoints = fetcher.fetchDataPoints(dataType, snapshot.getUploadWatermark(dataType) + 1,
                        uploadTimestamp, 10000);
            }

            if (dataPoints.isEmpty()) {
                break;
            }

            long currentTime = Clock.getTimestamp();
            long startUploadedBytes = this.uploader.uploadedBytes;

            long watermark = this.uploader.uploadDataPoints(dataPoints);

            long duration = Clock.getTimestamp() - currentTime;

            // A non-positive watermark means the upload failed. The loop retries the same batch,
            // and the watermark is not changed.
            if (watermark <= 0) {
                retryCount++;
                broadcastNetworkEvent(false, duration, initialDeviceState, 0);
                continue;
            }

            long size = this.uploader.uploadedBytes - startUploadedBytes;

            broadcastNetworkEvent(true, duration, initialDeviceState, size);
            GallevoLogger.always(TAG, "uploadDataAndSaveSnapshot",
                    "Uploader Task: length=" + size + " dataType= upload");

            // The cast in reportTripUploadLatency requires every point to be a Trip, so this check
            // is needed.
            if (dataType == DataType.Trip && !isEventUpload) {
                reportTripUploadLatency(dataPoints);
            }

            // Assumes the fetched points are in ascending timestamp order.
            long newSavedTimestamp = dataPoints.get(dataPoints.size() - 1).timestamp;

            if (isEventUpload) {
                snapshot.setEventDataUploadWatermark(dataType, watermark);
            }
            else {
                snapshot.setMaxSavedTimestamp(dataType, newSavedTimestamp);
                snapshot.setUploadWatermark(dataType, watermark);
            }
            snapshot.timestamp = Clock.getTimestamp();

            dataStore.save(snapshot);
            dataStore.flush();

            GallevoLogger.always(TAG, "uploadDataAndSaveSnapshot", "Updated watermark: " + watermark);
        }

        // Also true when the counter had already reached 3 before this call, so the type is not
        // attempted at all.
        if( retryCount >= 3){
            return 1;
        }

        return 0;
    }

    private static void reportTripUploadLatency(List<? extends DataPoint> dataPoints) {
        EventJsonBuilder eventBuilder = GallevoImpl2.getInstance().getEventJsonBuilder();
        for (DataPoint dp : dataPoints) {
            Trip t = (Trip) dp;
            eventBuilder.sendTripValue("tripUploadLatency", Clock.getTimestamp() - t.timestampEnd);
        }
    }

    /**
     * Check whether the sdk config contains client snapshot as one of the configs to upload.
     *
     * @param uploadConfigs Upload configs per data type.
     * @return Whether present or not.
     */
    private static boolean hasClientSnapshot(List<DataTypeUploadConfig> uploadConfigs) {
        // A null list means no snapshot upload.
        if (uploadConfigs == null) {
            return false;
        } else {
            for (DataTypeUploadConfig uploadConfig : uploadConfigs) {
                if (DataType.ClientSnapshot == uploadConfig.dataType) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Initializes the data uploader. The uploader stays null if the SDK key cannot be decoded.
     */
    private void initUploader() {
        String appId = settings.getApplicationId();
        String userId = settings.getConfiguration().getDriverId();
        // The key's credentials and handle configure the SQS uploader; with no decoded key, runJob
        // later returns 1.
        SdkKey sdkKey = SdkKeyCodec.decodeSdkKey(this.settings.getSdkConfig().sdkKey);

        if (sdkKey == null) {
            GallevoLogger.always(TAG, "initUploader", "Couldn't initialize the uploader. SDK key is NULL.");
            return;
        }
        BasicAWSCredentials credentials = new BasicAWSCredentials(sdkKey.awsAccessKey, sdkKey.awsSecretKey);
        this.uploader = new SQSUploader(appId, this.driverId, userId, sdkKey.awsHandle, credentials);
    }
}
