package com.gallevo.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.config.DriveIntents;
import com.gallevo.sdk.config.MockDriveManager;
import com.gallevo.sdk.config.GallevoImpl2;
import com.gallevo.sdk.config.GallevoLogger;

/**
 * A base broadcast receiver class that can receive events from the Gallevo SDK asynchronously.
 * To receive callbacks, you need to register an app component of your own that extends this
 * class.
 */
public abstract class GallevoBroadcastReceiver extends BroadcastReceiver {

    /**
     * This is called when the drive is started.
     *
     * @param context   The Application context for callback notification.
     * @param driveStartInfo Passes the driveId info for the new drive to the application.
     */
    public abstract void onDriveStart(Context context, DriveStartInfo driveStartInfo);

    /**
     * This is called when the drive is ended.
     *
     * @param context   The Application context for callback notification.
     * @param estimatedDriveInfo Passes the information about the ending drive.
     */
    public abstract void onDriveEnd(Context context, EstimatedDriveInfo estimatedDriveInfo);

    /**
     * This is called when the drive has been analyzed.
     *
     * @param context   The Application context for callback notification.
     * @param analyzedDriveInfo Carries the information about the analyzed drive.
     */
    public abstract void onDriveAnalyzed(Context context, AnalyzedDriveInfo analyzedDriveInfo);

    /**
     * This is called when a previously started drive has been resumed after an interruption.
     *
     * @param context   The Application context for callback notification.
     * @param driveResumeInfo Carries the information about the resuming drive.
     */
    public abstract void onDriveResume(Context context, DriveResumeInfo driveResumeInfo);

    /**
     * This is called when the SDK detects an accident.
     *
     * @param context       The Application context for callback notification.
     * @param accidentInfo  Carries the information about the accident.
     */
    public abstract void onAccident(Context context, AccidentInfo accidentInfo);

    /**
     * This is called when the SDK detects an permissions or settings state changes.
     *
     * @param context           The Application context for callback notification.
     * @param isTracking        Is the SDK tracking or NOT at the moment
     *                          when the callback has been received.
     * @param hasSettingsError  Does a permission or setting error exist that can disrupt the
     *                          SDK functionality.
     */
    public abstract void onGallevoSettingsConfigChanged(Context context, boolean isTracking,
                                                            boolean hasSettingsError);

    @Override
    public final void onReceive(Context context, Intent intent) {
        DriveResumeInfo driveResumeInfo;
        AccidentInfo accidentInfo;
        Boolean sdkStartedBool;
        Boolean hasSettingsErrorBool;

        DriveStartInfo driveStartInfo;
        EstimatedDriveInfo estimatedDriveInfo;
        AnalyzedDriveInfo analyzedDriveInfo;
        // A null intent is ignored with no callback.
        if (null == intent) {
            return;
        }
        if (DriveIntents.isDriveStart(intent)) {
            driveStartInfo = null;
            if (DriveIntents.isDriveStart(intent)) {
                // Payload is read from the "data" extra; a missing or null payload means
                // onDriveStart is not called.
                driveStartInfo = intent.getParcelableExtra("data");
            }
            if (null != driveStartInfo) {
                GallevoLogger.log("GallevoBroadcastReceiver", "onReceive", "Invoking onDriveStart", new Object[0]);
                this.onDriveStart(context, driveStartInfo);
            }
        } else if (DriveIntents.isDriveEnd(intent)) {
            estimatedDriveInfo = new EstimatedDriveInfo();
            // onDriveEnd runs only if populateDriveInfo reports success.
            if (DriveIntents.populateDriveInfo(intent, estimatedDriveInfo)) {
                GallevoLogger.log("GallevoBroadcastReceiver", "onReceive", "Invoking onDriveEnd for driveId: " + estimatedDriveInfo.driveId, new Object[0]);
                // Score is set to -1 for drive end, since the drive has not been analyzed yet.
                estimatedDriveInfo.score.gallevoScore = -1;
                this.onDriveEnd(context, estimatedDriveInfo);
            }
        } else if (DriveIntents.isDriveAnalyzed(intent)) {
            analyzedDriveInfo = new AnalyzedDriveInfo();
            if (DriveIntents.populateDriveInfo(intent, analyzedDriveInfo)) {
                GallevoLogger.log("GallevoBroadcastReceiver", "onReceive", "Invoking onDriveAnalyzed for driveId: " + analyzedDriveInfo.driveId, new Object[0]);
                this.onDriveAnalyzed(context, analyzedDriveInfo);
            }
        } else if (DriveIntents.isDriveResume(intent)) {
            driveResumeInfo = null;
            if (DriveIntents.isDriveResume(intent)) {
                driveResumeInfo = intent.getParcelableExtra("data");
            }
            if (null != driveResumeInfo) {
                GallevoLogger.log("GallevoBroadcastReceiver", "onReceive", "Invoking onDriveResume", new Object[0]);
                this.onDriveResume(context, driveResumeInfo);
            }
        } else if (DriveIntents.isAccident(intent)) {
            accidentInfo = null;
            if (DriveIntents.isAccident(intent)) {
                accidentInfo = intent.getParcelableExtra("data");
            }
            if (null != accidentInfo) {
                GallevoLogger.log("GallevoBroadcastReceiver", "onReceive", "Invoking onAccident", new Object[0]);
                this.onAccident(context, accidentInfo);
            }
        } else if (DriveIntents.isSettings(intent)) {
            sdkStartedBool = null;
            hasSettingsErrorBool = null;
            // Both "data" and "warning" extras must be present; if either is missing,
            // onGallevoSettingsConfigChanged is not called.
            if (DriveIntents.isSettings(intent) && intent.hasExtra("data")) {
                sdkStartedBool = intent.getBooleanExtra("data", false);
            }
            if (DriveIntents.isSettings(intent) && intent.hasExtra("warning")) {
                hasSettingsErrorBool = intent.getBooleanExtra("warning", false);
            }
            if (null != sdkStartedBool && null != hasSettingsErrorBool) {
                GallevoLogger.log("GallevoBroadcastReceiver", "onReceive",
                        "Invoking onGallevoSettingsConfigChanged", new Object[0]);
                this.onGallevoSettingsConfigChanged(context, sdkStartedBool, hasSettingsErrorBool);
            }
        } else if ("com.gallevo.sdk.mock_drive_start".equals(intent.getAction())) {
            driveStartInfo = intent.getParcelableExtra("mock_data");
            if (null != driveStartInfo) {
                this.onDriveStart(context, driveStartInfo);
            }
        } else if ("com.gallevo.sdk.mock_accident".equals(intent.getAction())) {
            accidentInfo = intent.getParcelableExtra("mock_data");
            if (null != accidentInfo) {
                this.onAccident(context, accidentInfo);
            }
        } else if ("com.gallevo.sdk.mock_drive_end".equals(intent.getAction())) {
            GallevoImpl2 gallevoImpl2 = GallevoImpl2.getInstance();
            // Mock end and analyzed events are delivered only when the current instance is a
            // MockDriveManager; otherwise they are dropped.
            if (gallevoImpl2 instanceof MockDriveManager) {
                MockDriveManager mockDriveManager = (MockDriveManager) gallevoImpl2;
                estimatedDriveInfo = new EstimatedDriveInfo();
                mockDriveManager.fillDriveInfo(estimatedDriveInfo);
                // An INVALID mock drive ends tracking here, because no analyzed event will follow
                // to reset it.
                if (estimatedDriveInfo.driveType == GallevoDriveType.INVALID) {
                    mockDriveManager.resetDriveTracking();
                }
                estimatedDriveInfo.score.gallevoScore = -1;
                this.onDriveEnd(context, estimatedDriveInfo);
            }
        } else if ("com.gallevo.sdk.mock_drive_analyzed".equals(intent.getAction())) {
            GallevoImpl2 gallevoImpl2 = GallevoImpl2.getInstance();
            if (gallevoImpl2 instanceof MockDriveManager) {
                MockDriveManager mockDriveManager = (MockDriveManager) gallevoImpl2;
                analyzedDriveInfo = new AnalyzedDriveInfo();
                mockDriveManager.fillDriveInfo(analyzedDriveInfo);
                // Tracking is always reset after the analyzed event, which closes the mock drive.
                mockDriveManager.resetDriveTracking();
                this.onDriveAnalyzed(context, analyzedDriveInfo);
            }
        }
    }
}
