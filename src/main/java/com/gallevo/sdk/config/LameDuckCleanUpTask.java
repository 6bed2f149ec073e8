/*
 * Cleans up data left on the device by drivers other than the one currently registered.
 * scheduleLameDuck joins the driver IDs with commas into job extras, runJob splits them back out,
 * and runForDrivers runs cleanUpDriver for each ID in turn, stopping at the first nonzero result.
 * For each driver, cleanUpDriver opens that driver's database and uploads it once if a driver
 * record exists. It then checks whether any enabled, tracked type still has points past its upload
 * watermark, and deletes the database and the driver's log directory when none do or when forced
 * cleanup is enabled.
 */
package com.gallevo.sdk.config;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.amazonaws.auth.BasicAWSCredentials;
import com.firebase.jobdispatcher.JobParameters;
import com.gallevo.sdk.data.ClientSnapshot;
import com.gallevo.sdk.data.Driver;

import java.io.File;
import java.util.EnumSet;
import java.util.List;

public final class LameDuckCleanUpTask {
    private static final String LAME_DUCK_DRIVER_ID_KEY = "driver_ids_bundle_key";
    private static final EnumSet<DataType> trackedTypes =
            EnumSet.copyOf(DataTypeRegistry.getDataTypes());
    private Context appContext;
    private String driverId;

    public static void scheduleLameDuck(@NonNull JobScheduler jobScheduler,
                                        @NonNull List<String> driverIds) {
        // An empty list schedules no job.
        if (!driverIds.isEmpty()) {
            Bundle extras = new Bundle();
            extras.putString(
                    LAME_DUCK_DRIVER_ID_KEY, TextUtils.join(",", driverIds));
            jobScheduler.scheduleJob(
                    jobScheduler.buildJob(
                            "gallevo_lame_duck", new int[]{2}, 3600,
                            3600, extras));
        }
    }

    public static int runJob(Context appContext, JobParameters params) {
        String[] lameDuckDriverIds = null;
        Bundle extras = params.getExtras();
        if (extras != null) {
            // A missing key gives an empty string, which splits to no IDs, so the run returns 0;
            // null extras instead leave the array null and the run returns 2.
            lameDuckDriverIds =
                    TextUtils.split(
                            extras.getString(LAME_DUCK_DRIVER_ID_KEY, ""), ",");
        }
        return runForDrivers(appContext, lameDuckDriverIds);
    }

    public static int runForDrivers(Context appContext, String[] driverIds) {
        if (driverIds == null) {
            GallevoLogger.debug("LameDuckCleanUpTask", "runCleanUpTask",
                    "Couldn't fetch the driver id for lame duck task.");
            return 2;
        }
        // Example: for IDs a and b, if a is the registered driver its result is 2 and b is not
        // processed in this run.
        for (String driverId : driverIds) {
            int resultCode =
                    new LameDuckCleanUpTask(appContext, driverId).cleanUpDriver();
            if (resultCode != 0) {
                return resultCode;
            }
        }
        return 0;
    }

    private int cleanUpDriver() {
        GallevoLogger.debug("LameDuckCleanUpTask", "runJob", "lameDuckCleanUpTask running");
        boolean driverHasNoUploadableData;

        GallevoSharedPreferences prefs =
                GallevoSharedPreferences.getInstance(this.appContext);

        // Do not perform lame duck clean up tasks if this is the currently registered driver.
        if (prefs.getDriverId().equals(this.driverId)) {
            return 2;
        }

        DataStore db = DataStore.open(appContext, driverId);
        SQSUploader uploader = createUploader(db, this.driverId,
                SdkKeyCodec.decodeSdkKey(prefs.getSdkConfig().sdkKey));
        if (uploader != null) {
            UploaderTask uploaderTask = new UploaderTask(this.appContext, driverId, db, uploader);
            int resultCode = uploaderTask.runJob();
            // A failed or interrupted upload keeps the database and returns 1.
            if (resultCode == 2 || resultCode == 1) {
                db.close();
                return 1;
            }
            // Set true here, it can still be turned false by the pending-data check below.
            driverHasNoUploadableData = true;
        } else {
            GallevoLogger.debug("LameDuckCleanUpTask", "runJob",
                    "No driver point; skipping upload and cleaning db for: " + this.driverId);
            driverHasNoUploadableData = true;
        }

        // Before we delete the DB, make sure all types that we track are uploaded.
        SdkConfig sdkConfig = prefs.getSdkConfig();
        // Without upload config the check is skipped and the flag stays true, so the database is
        // deleted.
        if (sdkConfig.upload != null && sdkConfig.upload.enabledTypesUploadConfig != null) {
            List<DataTypeUploadConfig> dataTypeUploadConfigs =
                    sdkConfig.upload.enabledTypesUploadConfig;
            ClientSnapshot clientSnapshot = db.getClientSnapshot();
            long now = Clock.getTimestamp();

            DataPointFetcher dataPointFetcher = new DataPointFetcher(db, sdkConfig);
            for (DataTypeUploadConfig dataTypeUploadConfig: dataTypeUploadConfigs) {
                // Check if there is any data point left to upload.
                if (Thread.interrupted()) {
                    db.close();
                    return 1;
                }
                DataType dataType = dataTypeUploadConfig.dataType;

                if (!trackedTypes.contains(dataType)) {
                    continue;
                }
                if (dataType == DataType.ClientSnapshot) {
                    continue;
                }

                // Example: a watermark of 5000 fetches at most one point stamped 5001 through now,
                // and any result means data is still waiting to upload.
                long uploadedThrough = clientSnapshot.getUploadWatermark(dataType);
                long from = uploadedThrough + 1L;
                List<?> dataPoints =
                        dataPointFetcher.fetchDataPoints(dataType, from, now, 1);
                if (!dataPoints.isEmpty()) {
                    driverHasNoUploadableData = false;
                    break;
                }
            }
        }
        // The manifest force-cleanup flag deletes the database even when data is still pending.
        if (driverHasNoUploadableData || ManifestFlags.isForceCleanupEnabled(appContext)) {
            // The path is read before close so it can still be logged afterwards.
            String dbPath = db.database.getPath();
            // Close before deleting the database
            db.close();
            GallevoLogger.debug("LameDuckCleanUpTask", "runJob", "Deleting DB: " + dbPath);
            // Delete the database
            if (!appContext.deleteDatabase(DataStore.getDatabaseName(driverId))) {
                GallevoLogger.error("LameDuckCleanUpTask", "runJob",
                        "Could not delete lame-duck DB: " + dbPath + " driverId: " + driverId);
            }

            File userDir = LogFileManager.getUserDir(appContext, this.driverId);
            if (userDir.exists() && !PublicApiUtils.deleteRecursively(userDir)) {
                GallevoLogger.error("LameDuckCleanUpTask", "runJob",
                        "Unable to delete Driver Folder " + this.driverId);
            }
        } else {
            db.close();
        }

        return 0;
    }

    private LameDuckCleanUpTask(Context appContext, String driverId) {
        this.appContext = appContext;
        this.driverId = driverId;
    }

    /**
     * Upload this driver one last time
     *
     * @param db SQL database
     * @return Null if no driver point exists in the DB
     */
    private static SQSUploader createUploader(DataStore db, String driverId, SdkKey sdkKey) {
        // Uses the first driver returned at the current time; with none, no uploader is built and
        // cleanUpDriver skips the upload.
        List<Driver> dbDrivers = db.queryDrivers(Clock.getTimestamp());
        if (dbDrivers.isEmpty()) {
            return null;
        }
        Driver driver = dbDrivers.get(0);

        BasicAWSCredentials credentials =
                new BasicAWSCredentials(sdkKey.awsAccessKey, sdkKey.awsSecretKey);

        return new SQSUploader(driver.applicationId, driverId, driver.userId, sdkKey.awsHandle,
            credentials);
    }
}
