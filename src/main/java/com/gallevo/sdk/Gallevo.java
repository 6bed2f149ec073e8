package com.gallevo.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gallevo.sdk.config.EventManager;
import com.gallevo.sdk.config.PublicApiUtils;
import com.gallevo.sdk.config.GallevoImpl2;

import java.util.Map;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public abstract class Gallevo {

    /**
     * The current build version of the Gallevo SDK bundled with the host application.
     */
    public static String getBuildVersion() {
        // Hard-coded build identifier returned as is on every call.
        return "android-5.8.0";
    }

    /**
     * Gets the currently active drive info.
     *
     * @param context       application context.
     * @return the currently active drive info.
     */
    public synchronized static ActiveDriveInfo getActiveDriveInfo(@NonNull Context context) {
        // Most entry points call restartServices first so SDK services are running before state is
        // queried.
        GallevoImpl2.restartServices(context);
        GallevoImpl2 impl = GallevoImpl2.getInstance();
        if (impl == null) {
            // Null when no SDK instance exists, for example before setup.
            return null;
        }
        return impl.getActiveDriveInfo();
    }

    /**
     * Gets the supported events on the device.
     *
     * @param context       application context.
     * @return {@link Map} with each event and whether it is supported on this device
     */
    public static Map<GallevoEventType, Boolean> getEventSupportForDevice(
                                                                    @NonNull Context context) {
        GallevoImpl2.restartServices(context);
        return EventManager.getEnabledEvents(context.getApplicationContext());
    }

    /**
     * Returns whether the device supports accident detection or not.
     *
     * @param context the application context.
     * @return {@code true} if the device can run accident detection (subject to other requirements
     * being fulfilled), {@code false} otherwise.
     */
    public static boolean isAccidentDetectionSupported(@NonNull Context context) {
        GallevoImpl2.restartServices(context);
        Map<GallevoEventType, Boolean> eventSupport =
                        getEventSupportForDevice(context.getApplicationContext());

        // Unboxes the map entry; if COLLISION is absent from the map this throws
        // NullPointerException.
        return eventSupport.get(GallevoEventType.COLLISION);
    }

    /**
     * Checks if the SDK has been set up.
     *
     * @param context The application context.
     * @return {@code true} if the SDK has been set up, {@code false} otherwise.
     */
    public static boolean isSDKSetup(@NonNull Context context) {
        GallevoImpl2.restartServices(context);
        return GallevoImpl2.isSdkSetUp(context.getApplicationContext());
    }

    /**
     * Sets up the sdk.
     *
     * @param context The application context.
     * @param configuration Gallevo configuration
     * @param gallevoBroadcastReceiverClass A receiver class that is a subclass of
     * GallevoBroadcastReceiver receive broadcast upon drive events
     * @param notificationProviderClass A delegate class which provides the notification
     * that will be attached with drive detection
     * @param gallevoOperationCallback A callback to be invoked on completion.
     */
    @SuppressWarnings("unused")
    public synchronized static void setup(@NonNull Context context,
                    @NonNull GallevoConfiguration configuration,
                    @Nullable Class<? extends GallevoBroadcastReceiver> gallevoBroadcastReceiverClass,
                    Class<? extends GallevoNotificationProvider> notificationProviderClass,
                    @Nullable GallevoOperationCallback gallevoOperationCallback) {
        // Only the application context is passed on, so an Activity context is not retained by the
        // SDK.
        Context appContext = context.getApplicationContext();
        GallevoImpl2.setup(appContext, configuration, gallevoBroadcastReceiverClass,
                            notificationProviderClass, gallevoOperationCallback);
    }

    /**
     * Tears down the sdk.
     *
     * App will not receive any drive broadcasts after a teardown.
     * App must call setup for receiving drive notifications after this.
     *
     * @param context     The application context.
     * @param callback    A callback to be invoked on completion.
     */
    @SuppressWarnings("unused")
    public synchronized static void teardown(@NonNull Context context,
                                         @Nullable GallevoOperationCallback callback) {
        Context appContext = context.getApplicationContext();
        GallevoImpl2.teardown(appContext, callback);
    }

    /**
     * Resets the sdk state and tears down the sdk. Intended to be used when switching users.
     *
     * @param context     The application context.
     * @param callback    A callback to be invoked on completion.
     */
    @SuppressWarnings("unused")
    public synchronized static void wipeOut(@NonNull Context context,
                                         @Nullable GallevoOperationCallback callback) {
        Context appContext = context.getApplicationContext();
        GallevoImpl2.wipeData(appContext, callback);
    }

    /**
     * Checks whether the String is a valid input to pass as input to the SDK
     *
     * @param input string that needs to be checked
     * @return {@code true} if the string is valid, {@code false} otherwise
     */
    public static boolean isValidInputParameter(@Nullable String input) {
        return PublicApiUtils.isValidInputParameter(input);
    }

    /**
     * Triggers mock accident. Use for debugging.
     * @param context     The application context.
     * @param confidence Confidence with which to trigger the mock accident
     * @param gallevoOperationCallback callback after the mock accident is triggered.
     */
    @SuppressWarnings("unused")
    public synchronized static void triggerMockAccident(@NonNull Context context,
                                                        @NonNull GallevoAccidentConfidence confidence,
                                                        @Nullable GallevoOperationCallback gallevoOperationCallback) {
        GallevoImpl2.restartServices(context);
        GallevoImpl2.triggerMockAccident(context.getApplicationContext(), confidence, gallevoOperationCallback);
    }

    /**
     * Notifies the SDK to start tracking and maintaining records
     * related to a new drive.
     *
     * @param context     The application context.
     * @param trackingId  identifier for the drive.
     * @param callback    A callback to be invoked on completion.
     */
    @SuppressWarnings("unused")
    public synchronized static void startDrive(@NonNull Context context, @NonNull String trackingId,
                                               @Nullable GallevoOperationCallback callback) {
        GallevoImpl2.restartServices(context);
        GallevoImpl2.startDrive(context.getApplicationContext(), trackingId, callback);
    }

    /**
     * Notifies the SDK that the drive has stopped.
     *
     * @param context     The application context.
     * @param callback      A callback to be invoked on completion.
     */
    @SuppressWarnings("unused")
    public synchronized static void stopManualDrive(@NonNull Context context,
                                                    @Nullable GallevoOperationCallback callback) {
        GallevoImpl2.restartServices(context);
        GallevoImpl2.stopManualDrive(context.getApplicationContext(), callback);
    }

    /**
     * Notifies the SDK to switch to a given driveDetectionMode
     *
     * @param context     The application context.
     * @param callback    A callback to be invoked on completion.
     */
    @SuppressWarnings("unused")
    public static synchronized void setGallevoDriveDetectionMode(
                                        @NonNull Context context,
                                        @NonNull GallevoDriveDetectionMode driveDetectionMode,
                                        @Nullable GallevoOperationCallback callback) {
        GallevoImpl2.restartServices(context);
        GallevoImpl2.setDriveDetectionMode(context.getApplicationContext(),
                                            driveDetectionMode, callback);
    }

    /**
     * Notifies the SDK to to start a manual session.
     * This can be used to tag multiple drives that need to be grouped together.
     *
     * @param context     The application context.
     * @param sessionId   identifier for the session.
     */
    @SuppressWarnings("unused")
    public static synchronized GallevoOperationResult startSession(@NonNull Context context,
            @NonNull String sessionId) {
        GallevoImpl2.restartServices(context);
        // Before setup this returns an SDK_NOT_SETUP error result and logs it instead of calling
        // into the implementation.
        if (!GallevoImpl2.isSdkSetUp(context.getApplicationContext())) {
            GallevoOperationResult result = GallevoOperationResult.createError(
                                            GallevoErrorCode.SDK_NOT_SETUP,
                                            "Cannot call startSession before setup.");
            PublicApiUtils.logOperationFailure(result);
            return result;
        }
        return GallevoImpl2.startSession(context.getApplicationContext(), sessionId);
    }

    /**
     * Notifies the SDK that the session has ended.
     *
     * @param context     The application context.
     */
    @SuppressWarnings("unused")
    public static synchronized GallevoOperationResult stopSession(@NonNull Context context) {
        GallevoImpl2.restartServices(context);
        if (!GallevoImpl2.isSdkSetUp(context.getApplicationContext())) {
            GallevoOperationResult result = GallevoOperationResult.createError(
                    GallevoErrorCode.SDK_NOT_SETUP,
                    "Cannot call stopSession before setup.");
            PublicApiUtils.logOperationFailure(result);
            return result;
        }
        return GallevoImpl2.stopSession(context.getApplicationContext());
    }

    /** Requests the SDK to upload all the SDK logs right now.
     *
     * @param context The application context.
     */
    @SuppressWarnings("unused")
    public static synchronized GallevoOperationResult uploadAllDebugDataAndLogs(@NonNull Context context) {
        GallevoImpl2.restartServices(context);
        if (!GallevoImpl2.isSdkSetUp(context.getApplicationContext())) {
            // Unlike startSession and stopSession, this not-set-up error is returned without being
            // logged.
            return GallevoOperationResult.createError(
                    GallevoErrorCode.SDK_NOT_SETUP,
                    "Cannot call send debug report before setup.");
        }
        return GallevoImpl2.sendDebugReport(context.getApplicationContext());
    }

    /**
     *
     * @param context     The application context.
     *
     * @param gallevoSettingsCallback A callback to be invoked on completion, giving the result of
     *                                 checking the different settings needed by the SDK to monitor
     *                                 a drive.
     */
    @SuppressWarnings("unused")
    public synchronized static void getGallevoSettings(@NonNull Context context,
                                        @NonNull final GallevoSettingsCallback gallevoSettingsCallback) {
        GallevoImpl2.restartServices(context);

        if (!GallevoImpl2.isSdkSetUp(context.getApplicationContext())) {
            // The callback gets null, once, when the SDK is not set up; no settings are checked.
            gallevoSettingsCallback.onComplete(null);
            return;
        }

        GallevoImpl2.getGallevoSettings(context.getApplicationContext(), gallevoSettingsCallback);
    }

    /**
     *
     * @param context     The application context.
     */
    @SuppressWarnings("unused")
    public synchronized static GallevoState getGallevoState(@NonNull Context context) {
        GallevoImpl2.restartServices(context);

        if (!GallevoImpl2.isSdkSetUp(context.getApplicationContext())) {
            // Null, not a default state, when the SDK is not set up.
            return null;
        }

        return GallevoImpl2.getGallevoState(context.getApplicationContext());
    }

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private Gallevo() {}

}
