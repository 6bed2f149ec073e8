/*
 * Holds the SDK's public static entry points together with the abstract service locator whose
 * subclasses do the tracking work. Most operations wrap their work in an OperationTask and hand it
 * to dispatch. Dispatch runs the task on the background handler and posts the result back through
 * a main handler to the caller's callback. One static instance is created lazily by
 * getOrCreateInstance from the internal setup flag in GallevoSharedPreferences, and the static
 * methods reach the abstract *Impl methods through it. Setup validates its input, authenticates
 * over the network, stores the configuration, sets the internal flag, starts the instance and sets
 * the external flag last, which is what isSdkSetUp later reads.
 */
package com.gallevo.sdk.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.gallevo.sdk.ActiveDriveInfo;
import com.gallevo.sdk.GallevoAccidentConfidence;
import com.gallevo.sdk.GallevoBroadcastReceiver;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.GallevoDriverAttributes;
import com.gallevo.sdk.GallevoErrorCode;
import com.gallevo.sdk.GallevoEventType;
import com.gallevo.sdk.GallevoNotificationContainer;
import com.gallevo.sdk.GallevoNotificationProvider;
import com.gallevo.sdk.GallevoOperationCallback;
import com.gallevo.sdk.GallevoOperationResult;
import com.gallevo.sdk.GallevoSettingsCallback;
import com.gallevo.sdk.GallevoState;
import com.gallevo.sdk.data.InsurancePeriodEvent;
import com.gallevo.sdk.data.feedback.EventFeedback;
import com.gallevo.sdk.data.feedback.TripFeedback;
import com.gallevo.sdk.feedback.GallevoFeedback;
import com.gallevo.sdk.services.TripService;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Static methods hold the entry points and the single instance, and subclasses supply the abstract
 * accessors and *Impl operations. getOrCreateInstance picks the subclass: MockDriveManager when
 * the manifest enables mock drives, otherwise the one returned by GallevoImpl.create.
 */
public abstract class GallevoImpl2 {

    public static final Object setupLock = new Object();
    public static final Object stateLock = new Object();
    public static final Object activityUpdatesLock = new Object();
    public static final Object locationUpdatesLock = new Object();
    /**
     * The single live service locator. Within this class it is written only by
     * getOrCreateInstance, which holds the class lock, while getInstance and the setup path read
     * it without that lock. The lint suppression is needed because implementations expose an app
     * Context through getAppContext.
     */
    @SuppressLint("StaticFieldLeak")
    protected static GallevoImpl2 instance;
    private static final String TAG = "GallevoImpl";

    /**
     * Use this method to send debug report from the device.
     * The upload is scheduled on the background handler.
     *
     * @return GallevoOperationResult
     */

    @AnyThread
    public static GallevoOperationResult sendDebugReport(Context context) {
        GallevoLogger.log(TAG, "sendDebugReport", "GallevoImpl: sendDebugReport");

        // The timestamp is taken when the request is made, not when the posted upload later runs.
        final long timestamp = Clock.getTimestamp();
        final GallevoSharedPreferences accountStore =
                GallevoSharedPreferences.getInstance(context);
        // A missing store counts the same as a missing setup. Both return SDK_NOT_SETUP at once,
        // without posting anything.
        if (isSdkSetUp(context) && accountStore != null) {
            // The request time is saved to preferences before the upload is posted, so it is
            // stored even if no instance exists when the runnable runs.
            accountStore.setDebugTimestamp(timestamp);

            // The success returned below only means the request was recorded and posted. The
            // upload itself is scheduled later on the background handler, and its outcome is not
            // reported to the caller.
            BackgroundHandler.postDelayed(context, new Runnable() {
                @Override
                public void run() {
                    // The instance is looked up again inside the runnable because setup state can
                    // change between posting and running. If the internal setup flag has been
                    // cleared by then, the lookup yields null and no upload is scheduled.
                    final GallevoImpl2 serviceLocator = getOrCreateInstance(context);
                    if (serviceLocator != null) {
                        // The upload runs on the executor owned by the live instance.
                        UploadScheduler.scheduleUpload(context, serviceLocator.getExecutor());
                    }
                }
            });

            return GallevoOperationResult.createSuccess();
        } else {
            return GallevoOperationResult.createError(GallevoErrorCode.SDK_NOT_SETUP,
                    "Cannot call send debug report before setup.");
        }
    }

    /**
     * Use this method to notify Gallevo SDK that a new session is about to start.
     * The session id is truncated to 64 characters.
     * This method must be called only after Gallevo SDK is setup.
     *
     * @param context       Context object
     * @param sessionId id for the session.
     * @return result of whether this operation was successful
     */

    @AnyThread
    public static GallevoOperationResult startSession(Context context, String sessionId) {
        final GallevoSharedPreferences accountStore =
                GallevoSharedPreferences.getInstance(context);
        // Setup is checked before the id is validated, so a caller that is not set up gets
        // SDK_NOT_SETUP even for a null session id.
        if (isSdkSetUp(context) && accountStore != null) {
            if (sessionId != null && !"".equals(sessionId)) {
                // The id is validated on its full length before truncation, so a disallowed
                // character beyond position 64 still rejects the call.
                if (!PublicApiUtils.isValidInputParameter(sessionId)) {
                    String msg =
                            "Not a valid session id. Please look at Gallevo" +
                                    ".isValidInputParameter(String) for list of disallowed "
                                    + "characters in session id.";
                    GallevoOperationResult result =
                            GallevoOperationResult.createError(GallevoErrorCode.INVALID_SESSION_ID
                                    , msg);
                    PublicApiUtils.logOperationFailure(result);
                    return result;
                }
                // Keeps at most the first 64 characters. For example, a 100-character id is stored
                // as its first 64 characters, and a 10-character id is stored unchanged.
                sessionId = sessionId.substring(0, Math.min(sessionId.length(), 64));
                GallevoLogger.log(TAG, "startSession", "Starting session with id : "
                        + sessionId);
                // The id is persisted first and then pushed to the live instance. If no instance
                // can be created, only the stored value changes and the call still reports
                // success.
                accountStore.setSessionId(sessionId);
                final GallevoImpl2 serviceLocator = getOrCreateInstance(context);
                if (serviceLocator != null) {
                    serviceLocator.setSessionId(sessionId);
                }
                return GallevoOperationResult.createSuccess();
            } else {
                GallevoOperationResult result =
                        GallevoOperationResult.createError(GallevoErrorCode.INVALID_SESSION_ID
                                , "Session id cannot be null or empty.");
                PublicApiUtils.logOperationFailure(result);
                return result;
            }
        } else {
            GallevoOperationResult result =
                    GallevoOperationResult.createError(GallevoErrorCode.SDK_NOT_SETUP, "Cannot " +
                            "call startSession before setup.");
            PublicApiUtils.logOperationFailure(result);
            return result;
        }
    }

    /**
     * Use this method to notify Gallevo SDK that the ongoing session is complete.
     * This method can be called only after Gallevo SDK has been setup.
     *
     * @return result of whether this operation was successful
     */

    @AnyThread
    public static GallevoOperationResult stopSession(Context context) {
        final GallevoSharedPreferences accountStore =
                GallevoSharedPreferences.getInstance(context);
        if (isSdkSetUp(context) && accountStore != null) {
            GallevoLogger.log(TAG, "stopSession", "Stopping session");
            // Null in preferences and null on the instance together mark that no session is
            // active. startSession rejects null ids, so this path is the only way to clear it.
            accountStore.setSessionId(null);
            final GallevoImpl2 serviceLocator = getOrCreateInstance(context);
            if (serviceLocator != null) {
                serviceLocator.setSessionId(null);
            }
            return GallevoOperationResult.createSuccess();
        } else {
            GallevoOperationResult result =
                    GallevoOperationResult.createError(GallevoErrorCode.SDK_NOT_SETUP, "Cannot " +
                            "call stopSession before setup.");
            PublicApiUtils.logOperationFailure(result);
            return result;
        }
    }

    /**
     * Fetch the instance of {@link GallevoImpl2}, creating it if the SDK is set up
     * internally. The instance is cleared when the SDK is not set up internally.
     *
     * @return The instance of {@link GallevoImpl2} or null.
     */
    @Nullable
    public static synchronized GallevoImpl2 getOrCreateInstance(Context context) {
        // The preference flag alone decides the result. With the flag true and no instance, one is
        // created. With the flag false, any existing instance is dropped and null is returned. The
        // method is synchronized on the class, so two concurrent callers cannot each create an
        // instance.
        if (GallevoSharedPreferences.getInstance(context).isSdkSetupInternally()) {
            if (instance == null) {
                // The manifest flag is read at creation time only. An instance that already exists
                // is kept even if the flag later differs.
                if (ManifestFlags.isMockDriveEnabled(context)) {
                    instance = new MockDriveManager(context);
                } else {
                    instance = GallevoImpl.create(context);
                }
            }
        } else {
            // Clearing the field here is what makes getInstance and getGallevoState treat the SDK
            // as having no instance after teardown has cleared the internal flag.
            instance = null;
        }

        return instance;
    }

    /**
     * Fetch the current instance of {@link GallevoImpl2}.
     *
     * @return The instance of {@link GallevoImpl2} or null.
     */
    @AnyThread
    @Nullable
    public static GallevoImpl2 getInstance() {
        // Unlike getOrCreateInstance, this neither creates nor clears the instance and takes no
        // lock. It can return null while the SDK is set up, if no caller has yet triggered
        // creation in this process.
        return instance;
    }

    @AnyThread
    public static void setup(final Context context,
                             final @NonNull GallevoConfiguration configuration,
                             final @Nullable Class<? extends GallevoBroadcastReceiver>
                                     appIntentServiceClass,
                             final @Nullable Class<? extends GallevoNotificationProvider>
                                     notificationProviderClass,
                             final @Nullable GallevoOperationCallback callback) {
        // The application context is taken before the work is posted, so the background setup path
        // holds the application context rather than the caller's Context.
        dispatch(new OperationTask(callback) {
            @Nullable
            @Override
            public GallevoOperationResult execute() {
                return setupInBackgroundThread(context.getApplicationContext(), configuration,
                        appIntentServiceClass, notificationProviderClass);
            }
        });
    }

    @AnyThread
    public static void teardown(final Context context, GallevoOperationCallback callback) {
        dispatch(new OperationTask(callback) {
            @Nullable
            @Override
            public GallevoOperationResult execute() {
                // Using getOrCreateInstance here means an instance may be created only to be torn
                // down, when the internal flag is set but nothing has created the instance yet in
                // this process.
                final GallevoImpl2 serviceLocator = getOrCreateInstance(context);
                GallevoLogger.log(TAG, "doOnHandler", "Gallevo: Calling teardown as external "
                        + "message on handler");

                if (serviceLocator != null) {
                    return serviceLocator.teardownImpl(context.getApplicationContext());
                } else {
                    // With no instance, the internal flag is already false, so there is nothing to
                    // tear down and the call reports success.
                    return GallevoOperationResult.createSuccess();
                }
            }
        });
    }

    @AnyThread
    public static void addDriveCategoryFeedback(@NonNull final Context context,
                                                @NonNull final String driveId,
                                                @NonNull final GallevoFeedback.DriveCategory
                                                        driveCategory) {
        // A null callback is passed, so whatever execute returns, including the error results
        // below, reaches no caller. Dispatch still runs the task and posts a runnable that does
        // nothing.
        dispatch(new OperationTask(null) {
            @Override
            public GallevoOperationResult execute() {
                // The feedback time is the current clock, while tripTimestamp comes from the drive
                // id. For example, driveId "1700" gives tripTimestamp 1700, and "abc" throws
                // NumberFormatException and yields a GALLEVO_SDK_ERROR result.
                TripFeedback tripFeedback = new TripFeedback();
                tripFeedback.timestamp = Clock.getTimestamp();
                try {
                    tripFeedback.tripTimestamp = Long.parseLong(driveId);
                } catch (NumberFormatException e) {
                    return GallevoOperationResult
                            .createError(GallevoErrorCode.GALLEVO_SDK_ERROR,
                                    "Invalid driveId: " + driveId + ". Feedback ignored");
                }
                // The category is applied before the setup check, so a bad drive id is reported
                // ahead of SDK_NOT_SETUP.
                applyDriveCategory(tripFeedback, driveCategory);

                GallevoImpl2 serviceLocator = getOrCreateInstance(context);
                if (serviceLocator == null) {
                    String msg = "Cannot call addDriveCategoryFeedback before setup.";
                    return GallevoOperationResult
                            .createError(GallevoErrorCode.SDK_NOT_SETUP, msg);
                }
                // Storing the feedback is left to the subclass implementation.
                return serviceLocator.addTripFeedbackImpl(tripFeedback);
            }
        });
    }

    /**
     * Resets falseTrip first and then sets fields for the chosen category. Only CAR_DRIVER and
     * CAR_PASSENGER set travelerMode. For example, CAR_PASSENGER gives Car and Passenger. INVALID
     * marks the trip false and leaves transportationMode as it was. Any constant not listed
     * reaches the default branch and throws UnsupportedOperationException, so a new DriveCategory
     * value needs a case here.
     */
    @VisibleForTesting
    static void applyDriveCategory(TripFeedback tripFeedback,
                                   @NonNull GallevoFeedback.DriveCategory driveCategory) {
        // Setting this to false first means every category other than INVALID marks the trip as
        // real, whatever the object held before.
        tripFeedback.falseTrip = false;
        switch (driveCategory) {
            case BICYCLE:
                tripFeedback.transportationMode = TransportationMode.Bicycle;
                break;
            case BUS:
                tripFeedback.transportationMode = TransportationMode.Bus;
                break;
            case CAR:
                tripFeedback.transportationMode = TransportationMode.Car;
                break;
            case CAR_DRIVER:
                tripFeedback.transportationMode = TransportationMode.Car;
                tripFeedback.travelerMode = TravelerMode.Driver;
                break;
            case CAR_PASSENGER:
                tripFeedback.transportationMode = TransportationMode.Car;
                tripFeedback.travelerMode = TravelerMode.Passenger;
                break;
            case FOOT:
                tripFeedback.transportationMode = TransportationMode.OnFoot;
                break;
            case MOTORCYCLE:
                tripFeedback.transportationMode = TransportationMode.Motorcycle;
                break;
            case TRAIN:
                tripFeedback.transportationMode = TransportationMode.Train;
                break;
            case TRANSIT:
                tripFeedback.transportationMode = TransportationMode.Transit;
                break;
            case INVALID:
                tripFeedback.falseTrip = true;
                break;
            case NOT_CAR:
                tripFeedback.transportationMode = TransportationMode.NotCar;
                break;
            case OTHER:
                tripFeedback.transportationMode = TransportationMode.Other;
                break;
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Works like addDriveCategoryFeedback. It runs on the background handler with a null callback,
     * so a parse error or a missing setup is returned only to dispatch.
     */
    public static void addEventFeedback(@NonNull final Context context,
                                        @NonNull final String driveId,
                                        final long eventTimeStamp,
                                        @NonNull final GallevoEventType eventType,
                                        final boolean correctEvent) {
        dispatch(new OperationTask(null) {
            @Override
            public GallevoOperationResult execute() {
                EventFeedback eventFeedback = new EventFeedback();
                eventFeedback.timestamp = Clock.getTimestamp();
                try {
                    eventFeedback.tripTimestamp = Long.parseLong(driveId);
                } catch (NumberFormatException e) {
                    return GallevoOperationResult
                            .createError(GallevoErrorCode.GALLEVO_SDK_ERROR,
                                    "Invalid driveId: " + driveId + ". Feedback ignored.");
                }
                eventFeedback.eventTimestamp = eventTimeStamp;
                // The flag is stored inverted. correctEvent true stores falseEvent false, and
                // correctEvent false stores falseEvent true.
                eventFeedback.falseEvent = !correctEvent;
                // The public event type is converted to the internal event type before storing.
                eventFeedback.eventType = DataTypeRegistry.toInternalEventType(eventType);

                GallevoImpl2 serviceLocator = getOrCreateInstance(context);
                if (serviceLocator == null) {
                    String msg = "Cannot call addEventFeedback before setup.";
                    return GallevoOperationResult
                            .createError(GallevoErrorCode.SDK_NOT_SETUP, msg);
                }
                return serviceLocator.addEventFeedbackImpl(eventFeedback);
            }
        });
    }

    /**
     * Fetch the active settings on the background handler and hand them to the given callback.
     * Nothing is fetched if the SDK is not set up.
     *
     * @param callback {@link GallevoSettingsCallback} to be used to fetch settings.
     */
    public static void getGallevoSettings(Context context, @NonNull GallevoSettingsCallback
            callback) {
        // The caller's callback is wrapped before posting, so settings are delivered through
        // PostingSettingsCallback rather than straight from the background thread.
        final PostingSettingsCallback settingsCallback = new PostingSettingsCallback(callback);
        BackgroundHandler.postDelayed(context, new Runnable() {
            @Override
            public void run() {
                final GallevoImpl2 serviceLocator = getOrCreateInstance(context);
                // When the SDK is not set up, no instance exists and the callback is never
                // invoked, not even with an error.
                if (serviceLocator != null) {
                    final CallbackManager callbackManager = serviceLocator.getCallbackManager();
                    // The instance's CallbackManager supplies the settings through the wrapped
                    // callback.
                    callbackManager.notifyChanged(context, settingsCallback);
                }
            }
        });
    }

    /**
     * Sets the drive detection mode.
     * Use this method to change how Gallevo SDK detects driving tracking intent.
     *
     * @param context    The context of the application.
     * @param callback   The callback to be notified on setDriveDetection
     *                   completion. It is posted to the app handler.
     *                   Set this callback to null to indicate no callback.
     * @param gallevoDriveDetectionMode The drive detection mode to set.
     */
    @AnyThread
    public static void setDriveDetectionMode(final Context context,
                           final GallevoDriveDetectionMode gallevoDriveDetectionMode,
                           final GallevoOperationCallback callback) {
        dispatch(new OperationTask(callback) {
            @Override
            public GallevoOperationResult execute() {
                // The instance lookup doubles as the setup check. No instance means the internal
                // flag is false, which gives SDK_NOT_SETUP.
                final GallevoImpl2 serviceLocator = getOrCreateInstance(context);
                if (serviceLocator == null) {
                    GallevoOperationResult result =
                            GallevoOperationResult.createError(GallevoErrorCode.SDK_NOT_SETUP
                                    , "Cannot call" +
                                            " setGallevoDriveDetectionMode before setup.");
                    PublicApiUtils.logOperationFailure(result);

                    return result;
                } else {
                    return serviceLocator.setDriveDetectionModeImpl(context,
                            gallevoDriveDetectionMode);
                }
            }
        });
    }

    @AnyThread
    public static void startInsurancePeriod(final Context context, final DrivePeriod drivePeriod,
                              @Nullable final GallevoOperationCallback callback) {
        dispatch(new OperationTask(callback) {
            @Nullable
            @Override
            public GallevoOperationResult execute() {
                // The setup check here uses isSdkSetUp, which also requires the setup alarm, and
                // is stricter than the instance lookup used by startDrive.
                if (!isSdkSetUp(context)) {
                    GallevoOperationResult result =
                            GallevoOperationResult.createError(GallevoErrorCode.SDK_NOT_SETUP
                                    , "Cannot call" +
                                            " startInsurancePeriod before setup.");
                    PublicApiUtils.logOperationFailure(result);
                    return result;
                }
                // The request is idempotent. When the stored period already equals the requested
                // one, nothing is stopped or restarted and success is returned. For example,
                // starting Period1 twice triggers only one restart.
                DrivePeriod existingDrivePeriod = getSettings(context).getInsurancePeriod();
                if (existingDrivePeriod != drivePeriod) {
                    // A different period goes through the full stop-then-start sequence in
                    // startInsurancePeriodImpl.
                    return startInsurancePeriodImpl(context, drivePeriod);
                } else {
                    return GallevoOperationResult.createSuccess();
                }
            }
        });
    }

    /**
     *  Use this method to start collecting data for the given tracking id with the specified insurance period.
     *
     * @param context Context object
     * @param trackingId tracking id for the tracking session.
     * @param drivePeriod drive period to set for insurance period.
     * @param callback optional callback to be notified on completion of operation.
     */
    @AnyThread
    public static void startDriveWithInsurance(final Context context, final String trackingId,
                                               @NonNull final DrivePeriod drivePeriod,
                                               @Nullable final GallevoOperationCallback callback) {
        dispatch(new OperationTask(callback) {
            @Nullable
            @Override
            public GallevoOperationResult execute() {
                // Logs the period name and the raw tracking id before any validation, so rejected
                // ids are logged too.
                GallevoLogger.log(TAG, "doOnHandler",
                        "Calling startDriveWithInsurance%s with %s",
                        drivePeriod.name(), trackingId);
                if (!isSdkSetUp(context)) {
                    GallevoOperationResult result =
                            GallevoOperationResult
                                    .createError(GallevoErrorCode.SDK_NOT_SETUP, "Cannot call "
                                            + "startInsurancePeriod before setup.");
                    PublicApiUtils.logOperationFailure(result);
                    return result;
                }
                // Null and empty ids are rejected. Other ids are checked for disallowed characters
                // on their full length before the 64-character cut.
                if (trackingId != null && !"".equals(trackingId)) {
                    if (!PublicApiUtils.isValidInputParameter(trackingId)) {
                        String msg =
                                "Not a valid tracking id. Please look at Gallevo" +
                                        ".isValidInputParameter(String) for list of disallowed "
                                        + "characters in tracking id.";
                        GallevoOperationResult result =
                                GallevoOperationResult
                                        .createError(GallevoErrorCode.INVALID_TRACKING_ID, msg);
                        PublicApiUtils.logOperationFailure(result);
                        return result;
                    }
                    final GallevoSharedPreferences accountStore =
                            getSettings(context);
                    // Only the first 64 characters are compared with the stored tracking id. For
                    // example, two ids that share their first 64 characters count as the same
                    // drive.
                    String truncatedTrackingId = trackingId.
                            substring(0, Math.min(trackingId.length(),
                            64));
                    // A restart happens when the store is missing, the period differs or the
                    // tracking id differs. When the same period and id are already active, the
                    // method returns success without touching the drive.
                    if (accountStore == null
                            || accountStore.getInsurancePeriod() != drivePeriod
                            || !truncatedTrackingId.equals(accountStore.getTrackingId())) {
                        // The insurance period is restarted first, which stops any manual drive in
                        // progress. A failure there returns before a new drive is started.
                        GallevoOperationResult insurancePeriodResult =
                                startInsurancePeriodImpl(context, drivePeriod);
                        if (!insurancePeriodResult.isSuccess()) {
                            return insurancePeriodResult;
                        }
                        // The instance is looked up again after the insurance restart, because
                        // that step works through its own lookup.
                        final GallevoImpl2 serviceLocator = getOrCreateInstance(context);
                        if (serviceLocator != null) {
                            return serviceLocator.startDriveImpl(context, trackingId);
                        } else {
                            GallevoOperationResult result =
                                    GallevoOperationResult
                                            .createError(GallevoErrorCode.SDK_NOT_SETUP,
                                                    "Cannot call " +
                                                    "startInsurancePeriod before setup.");
                            PublicApiUtils.logOperationFailure(result);
                            return result;
                        }
                    } else {
                        return GallevoOperationResult.createSuccess();
                    }
                } else {
                    GallevoOperationResult result =
                            GallevoOperationResult.createError(GallevoErrorCode
                                    .INVALID_TRACKING_ID, "Tracking id of a " +
                                    "drive cannot be null or empty.");
                    PublicApiUtils.logOperationFailure(result);
                    return result;
                }
            }
        });
    }

    /**
     * Use this method to stop collecting data with insurance.
     *
     * @param context Context object
     * @param callback optional callback to be notified on completion of operation.
     */
    @AnyThread
    public static void stopInsurancePeriod(@NonNull final Context context,
                                           @Nullable final GallevoOperationCallback callback) {
        dispatch(new OperationTask(callback) {
            @Nullable
            @Override
            public GallevoOperationResult execute() {
                if (!isSdkSetUp(context)) {
                    GallevoOperationResult result =
                            GallevoOperationResult.createError(GallevoErrorCode.SDK_NOT_SETUP
                                    , "Cannot call stopInsurancePeriod before setup.");
                    PublicApiUtils.logOperationFailure(result);
                    return result;
                }
                // Setup is checked here with isSdkSetUp before the shared synchronous stop
                // sequence runs.
                return stopInsurancePeriodSync(context);
            }
        });
    }

    /**
     * Use this method to start a drive with the given tracking id.
     *
     * @param callback    The callback to be notified on startDrive method's
     *                    completion. It is posted to the app handler.
     *                    Set this callback to null to indicate no callback.
     * @param trackingId  A drive uid which identifies a drive uniquely.
     */

    @AnyThread
    public static void startDrive(final Context context,
                                  final String trackingId,
                                  @Nullable final GallevoOperationCallback callback) {
        dispatch(new OperationTask(callback) {
            @Nullable
            @Override
            public GallevoOperationResult execute() {
                // The tracking id is not validated or truncated here and is passed as given to the
                // implementation.
                GallevoLogger.log(TAG, "doOnHandler", "Calling startDrive with %s", trackingId);
                final GallevoImpl2 serviceLocator = getOrCreateInstance(context);
                if (serviceLocator == null) {
                    GallevoOperationResult result =
                            GallevoOperationResult.createError(GallevoErrorCode.SDK_NOT_SETUP
                                    , "Cannot call startDrive before setup.");
                    PublicApiUtils.logOperationFailure(result);
                    return result;
                } else {
                    return serviceLocator.startDriveImpl(context, trackingId);
                }
            }
        });
    }

    @AnyThread
    public static void stopManualDrive(final Context context,
                                        @Nullable final GallevoOperationCallback callback) {
        dispatch(new OperationTask(callback) {
            @Nullable
            @Override
            public GallevoOperationResult execute() {
                GallevoLogger.log(TAG, "doOnHandler", "Calling stopManualDrive");
                // As in startDrive, the instance lookup doubles as the setup check.
                final GallevoImpl2 serviceLocator = getOrCreateInstance(context);
                if (serviceLocator == null) {
                    String msg = "Cannot call stopManualDrive before setup.";
                    GallevoOperationResult result =
                            GallevoOperationResult
                                    .createError(GallevoErrorCode.SDK_NOT_SETUP, msg);
                    PublicApiUtils.logOperationFailure(result);
                    return result;
                } else {
                    return serviceLocator.stopManualDriveImpl(context);
                }
            }
        });
    }

    /**
     * Runs the stop sequence shared by stopInsurancePeriod and startInsurancePeriodImpl. It turns
     * drive detection to AUTO_OFF, stops a manual drive if one is in progress with a stored
     * tracking id, and then stops drive tracking. Each failure returns right away, so later steps
     * are skipped.
     */
    private static GallevoOperationResult stopInsurancePeriodSync(Context context) {
        final GallevoImpl2 serviceLocator = getOrCreateInstance(context);
        if (serviceLocator == null) {
            GallevoOperationResult result =
                    GallevoOperationResult.createError(GallevoErrorCode.SDK_NOT_SETUP
                            , "Cannot call stopInsurancePeriod before setup.");
            PublicApiUtils.logOperationFailure(result);
            return result;
        }
        GallevoOperationResult driveDetectionResult = serviceLocator.
                setDriveDetectionModeImpl(context, GallevoDriveDetectionMode.AUTO_OFF);
        if (!driveDetectionResult.isSuccess()) {
            GallevoOperationResult result =
                    GallevoOperationResult.createError(GallevoErrorCode.SDK_NOT_SETUP
                            , "Cannot call stopInsurancePeriod before setup.");
            PublicApiUtils.logOperationFailure(result);
            return result;
        }
        final GallevoSharedPreferences accountStore =
                GallevoSharedPreferences.getInstance(context);

        // getGallevoState returns null when the SDK is not set up or no configuration is stored.
        // The manual-drive stop is then skipped and the method goes straight to stopping tracking.
        final GallevoState gallevoState = getGallevoState(context);
        if (gallevoState != null && gallevoState.isDriveInProgress
                && accountStore.getTrackingId() != null) {
            GallevoOperationResult result = serviceLocator.stopManualDriveImpl(context);
            if (!result.isSuccess()) {
                return result;
            }
        }

        // The result of stopping tracking becomes the result of the whole sequence.
        return serviceLocator.stopDriveTracking();
    }

    /**
     * In mock mode only MockDriveManager's own record counts. Otherwise the stored configuration
     * must pass isConfigured and the setup alarm must be set, so a device whose alarm was cleared
     * reports not set up even with a full configuration.
     */
    @AnyThread
    public static boolean isSdkSetUp(Context context) {
        if (ManifestFlags.isMockDriveEnabled(context)) {
            return MockDriveManager.isSDKSetup(context);
        } else {
            return isConfigured(context)
                    && SetupAlarmManager.isSetupAlarmSet(context.getApplicationContext());
        }
    }

    /**
     * The checks short-circuit in order. The external setup flag comes first, then the stored
     * schema version, then whether the notification provider and the app intent service classes
     * are valid.
     */
    @AnyThread
    private static boolean isConfigured(Context context) {
        GallevoSharedPreferences accountStore =
                GallevoSharedPreferences.getInstance(context);
        return accountStore.isSdkSetupExternally()
                && SdkConfigSerializer.hasSupportedSchemaVersion(accountStore)
                && accountStore.isNotificationProviderValid(context)
                && accountStore.isAppIntentServiceValid();
    }

    @AnyThread
    public static void wipeData(final Context context, final GallevoOperationCallback callback) {
        dispatch(new OperationTask(callback) {
            @Override
            public GallevoOperationResult execute() {
                // Wiping is refused while the SDK counts as set up. Teardown must come first, or
                // the running SDK would lose its stored state under it.
                if (isSdkSetUp(context)) {
                    GallevoLogger.log(TAG, "doOnHandler",
                            "Wipe out request denied since SDK is setup");
                    return GallevoOperationResult.createError(
                            GallevoErrorCode.GALLEVO_SDK_NOT_TORN_DOWN,
                            "Cannot wipe out while sdk is running.");
                }
                GallevoSharedPreferences accountStore =
                        GallevoSharedPreferences.getInstance(context);
                // Preferences are cleared first, which also drops the setup flags, and then
                // databases, log buffers, metric files and the SDK directory are deleted.
                accountStore.clear();
                for (String databaseName : context.databaseList()) {
                    // Deletes only databases whose names start with this prefix. For example, a
                    // database named "com.gallevo.sdk.db.trips" is removed, and other databases of
                    // the host app are kept.
                    if (databaseName.startsWith("com.gallevo.sdk.db.")) {
                        context.deleteDatabase(databaseName);
                    }
                }
                // In-memory log buffers of every level are emptied along with the files.
                for (LogLevel logLevel : LogLevel.values()) {
                    logLevel.buffer.clear();
                }
                MetricGeneratorManager.deleteMetricFiles(context);
                PublicApiUtils.deleteRecursively(IoUtils.getSdkDirectory(context));
                return GallevoOperationResult.createSuccess();
            }
        });
    }

    /**
     * Triggers a mocked accident event.
     * If Gallevo SDK is not setup, an error result is returned.
     *
     * @param context Context object.
     * @param confidence Confidence of the accident.
     * @param callback optional callback to be notified on completion of operation.
     */
    @AnyThread
    public static void triggerMockAccident(final Context context,
                                           final GallevoAccidentConfidence confidence,
                                           final GallevoOperationCallback callback) {
        dispatch(new OperationTask(callback) {
            @Nullable
            @Override
            public GallevoOperationResult execute() {
                // The confidence name is logged before the setup check, so requests made before
                // setup are logged too.
                GallevoLogger.log(TAG, "doOnHandler", "Triggering mock accident with %s",
                        confidence.name());
                final GallevoImpl2 serviceLocator = getOrCreateInstance(context);
                if (serviceLocator == null) {
                    String msg = "Cannot trigger mock accident before setup.";
                    GallevoOperationResult result =
                            GallevoOperationResult
                                    .createError(GallevoErrorCode.SDK_NOT_SETUP, msg);
                    PublicApiUtils.logOperationFailure(result);
                    return result;
                } else {
                    // What a mock accident produces is left to the subclass implementation.
                    return serviceLocator.triggerMockAccidentImpl(context, confidence);
                }
            }
        });
    }

    protected abstract GallevoOperationResult triggerMockAccidentImpl(
            Context context, GallevoAccidentConfidence confidence);

    /**
     * Public because the static insurance helpers call it directly with AUTO_ON and AUTO_OFF,
     * outside of dispatch.
     */
    public abstract GallevoOperationResult setDriveDetectionModeImpl(Context context,
                                   GallevoDriveDetectionMode gallevoDriveDetectionMode);

    protected abstract GallevoOperationResult addEventFeedbackImpl(
            EventFeedback eventFeedback);

    protected abstract GallevoOperationResult addTripFeedbackImpl(TripFeedback tripFeedback);

    public abstract void requestTrip(int state,
                                     DetectionState detectionState,
                                     String trackingId,
                                     ActivityHistory activityHistory);

    public abstract void setNotificationState(Context context, int eventType);

    @VisibleForTesting
    public abstract void setDriverAttributes(GallevoDriverAttributes driverAttributes);

    /**
     * Returns the stored {@link GallevoConfiguration}, or null if there is none.
     *
     * @param context Context object
     * @return The stored configuration or null.
     */
    @AnyThread
    private static GallevoConfiguration getConfiguration(Context context) {
        // Returns null instead of throwing when no store is available, and getGallevoState turns
        // that null into a null state.
        final GallevoSharedPreferences accountStore =
                GallevoSharedPreferences.getInstance(context);
        if (accountStore == null) {
            return null;
        }
        return accountStore.getConfiguration();
    }

    @AnyThread
    public static GallevoState getGallevoState(Context context) {
        // Returns null, not a partial state, when the SDK is not set up, when no configuration is
        // stored, or when the store is missing.
        if (!isSdkSetUp(context)) {
            return null;
        }

        GallevoState gallevoState = new GallevoState();
        GallevoConfiguration configuration = getConfiguration(context);
        if (configuration == null) {
            return null;
        } else {
            gallevoState.gallevoConfiguration = configuration;
        }

        GallevoSharedPreferences accountStore =
                GallevoSharedPreferences.getInstance(context);
        if (accountStore == null) {
            return null;
        } else {
            // Foreground status is read from TripService's static state, not from the instance.
            gallevoState.isForegroundService = TripService.isInForeground();
        }

        // getInstance is used rather than getOrCreateInstance, so reading state never creates an
        // instance. isDriveInProgress is false when none exists yet, even if a drive would resume
        // once one is created.
        GallevoImpl2 serviceLocator = getInstance();
        gallevoState.isDriveInProgress = serviceLocator != null
                && serviceLocator.getActiveDriveInfo() != null;

        return gallevoState;
    }

    /**
     * Return the AccountStore.
     */
    @AnyThread
    public static GallevoSharedPreferences getSettings(Context context) {
        // Returns the shared preferences object unchanged. Callers here check it for null in some
        // places and dereference it directly in others.
        return GallevoSharedPreferences.getInstance(context);
    }

    public abstract void setCurrentTrip(ActiveDriveHolder currentTrip);

    protected abstract void startWithConfiguration(String applicationId,
                                                   GallevoConfiguration configuration,
                                                   String installationId,
                                                   DeviceSensors deviceSensors);

    public abstract CallbackManager getCallbackManager();

    @AnyThread
    public abstract ScheduledExecutorService getExecutor();

    @AnyThread
    public abstract ActiveDriveInfo getActiveDriveInfo();

    public abstract Context getAppContext();

    public abstract EventJsonBuilder getEventJsonBuilder();

    abstract UserActivityManager getUserActivityManager();

    abstract NoPowerLocationUpdateManager getPowerLocationManager();

    public abstract ActiveDriveHolder getCurrentTrip();

    public abstract void stopTrip();

    public abstract TripManager getTripManager();

    public abstract void startPowerLocationFallback();

    public abstract void refreshActivityMode();

    public abstract SystemStateMonitor getSystemStateMonitor();

    public abstract void resumeTrip();

    protected abstract GallevoOperationResult stopDriveTracking();

    abstract void restartTracking();

    @NonNull
    public abstract GallevoSharedPreferences getAccountStore();

    public abstract DataStore getDataStore();

    public static void uploadAllGallevoData(final Context context, final GallevoConfiguration configuration,
                                             final GallevoNotificationContainer notificationContainer,
                                             final GallevoOperationCallback callback) {
        // A null container is reported through the callback at once, on the caller's thread,
        // because this method does not go through dispatch. The callback must not be null in that
        // case.
        if (notificationContainer == null) {
            GallevoOperationResult result = GallevoOperationResult.createError(
                    GallevoErrorCode.GALLEVO_DEBUG_UPLOAD_ERROR,
                    "Cannot upload GallevoData " +
                            "on device as GallevoNotificationContainer is null."
            );
            callback.onCompletion(result);
            return;
        }

        // The uploader gets the driver id and SDK key from the given configuration, not from the
        // stored one.
        final String driverId = configuration.getDriverId();
        final String sdkKey = configuration.getSdkKey();

        final FileUploader fileUploader = new FileUploader(
                context.getApplicationContext(), driverId, sdkKey, notificationContainer, callback
        );

        // FileUploader runs the upload and reports the result to the callback itself.
        fileUploader.execute();
    }

    public abstract void startServices();

    public static void restartServices(final Context context) {
        BackgroundHandler.postDelayed(context, new Runnable() {
            @Override
            public void run() {
                // Setup is checked when the runnable runs rather than when it is posted, so a
                // teardown in between skips the partial-trip repair and the battery logging.
                if (isSdkSetUp(context)) {
                    PartialTripFixer.handlePartialTripOnStart(context);
                    BatteryUtils.maybeLogPowerSaverStatus(context);
                }
            }
        });
    }

    private static GallevoOperationResult setupInBackgroundThread(final Context appContext,
                                                                  final GallevoConfiguration configuration,
                                                                  final Class<? extends GallevoBroadcastReceiver> appIntentServiceClass,
                                                                  final Class<? extends GallevoNotificationProvider> notificationProviderClass
    ) {
        // Asserts that it runs on a looper thread. Setup is posted through dispatch to the
        // background handler and must not run on the caller's thread.
        ThreadAsserts.assertOnLooperThread();
        final String androidApplicationId = appContext.getPackageName();

        // In case the validation fails, we directly return here.
        GallevoOperationResult gallevoOperationResult = null;
        // The first local checks only reject the call. Either an Android version below the
        // supported level or a missing notification provider ends setup before any network or
        // storage work.
        if (!CompatUtils.isIceCreamSandwichMr1OrLater()) {
            gallevoOperationResult = GallevoOperationResult.createError(
                GallevoErrorCode.ANDROID_VERSION_NOT_SUPPORTED,
                VersionStrings.UNSUPPORTED_VERSION_MESSAGE
            );
        } else if (notificationProviderClass == null &&
                ManifestFlags.isForegroundAllowed(appContext)) {
            gallevoOperationResult = GallevoOperationResult.createError(
                    GallevoErrorCode.NOTIFICATION_PROVIDER_ERROR,
                    "Notification Provider is required for Gallevo SDK setup"
            );
        }

        // These early failures return before setupResultHolder exists, so they skip the failure
        // teardown and the success broadcasts at the end.
        if (gallevoOperationResult != null) {
            PublicApiUtils.logOperationFailure(gallevoOperationResult);
            return gallevoOperationResult;
        }

        GallevoLogger.log(TAG, "setup", "Setup running on thread %s", Thread.currentThread().getName());
        SetupResultHolder setupResultHolder = null;
        // The Android id is fetched only in the network branch, so in mock mode this initial value
        // is what reaches startWithConfiguration.
        String androidId = "";

        // Play services must report SUCCESS. Otherwise a second query tells an outdated version,
        // which maps to GOOGLE_PLAY_SERVICES_UPDATE_REQUIRED, from every other state, which maps
        // to GOOGLE_PLAY_SERVICES_UNAVAILABLE.
        if (
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext)
                        != ConnectionResult.SUCCESS) {
            if (ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ==
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext)) {
                gallevoOperationResult = GallevoOperationResult.createError(
                        GallevoErrorCode.GOOGLE_PLAY_SERVICES_UPDATE_REQUIRED,
                        "Cannot setup gallevo SDK as Google Play Services version installed on " +
                                "device needs to be updated.");
            } else {
                gallevoOperationResult = GallevoOperationResult.createError(
                        GallevoErrorCode.GOOGLE_PLAY_SERVICES_UNAVAILABLE,
                        "Cannot setup Gallevo SDK as Google Play services is not available on" +
                                " this device.");
            }

        } else if (configuration.getDriverId() == null || "".equals(configuration.getDriverId())) {
            gallevoOperationResult = GallevoOperationResult.createError(
                    GallevoErrorCode.INVALID_DRIVER_ID,
                    "Invalid value supplied for driver id. It should be a non null, non empty " +
                            "string which uniquely identifies this driver for this application"
            );
        } else if (!PublicApiUtils.isValidInputParameter(configuration.getDriverId())) {
            gallevoOperationResult = GallevoOperationResult.createError(
                    GallevoErrorCode.INVALID_DRIVER_ID,
                    "Not a valid driver Id, cannot continue. Please look at Gallevo." +
                            "isValidInputParameter(String) for list of disallowed characters in" +
                            " driverId");
        } else if (configuration.getDriverId().length() > 64) {
            gallevoOperationResult = GallevoOperationResult.createError(
                    GallevoErrorCode.INVALID_DRIVER_ID,
                    "driverId cannot be longer than 64 characters.");
        }
        else {
            final String sdkKey = configuration.getSdkKey();
            // An SDK key is only checked for presence here. Whether it is valid is decided later
            // by the server's authentication response.
            if (sdkKey == null || "".equals(sdkKey)) {
                gallevoOperationResult = GallevoOperationResult.createError(
                        GallevoErrorCode.INVALID_SDK_KEY, "Not a valid sdk key, cannot continue. " +
                                "To get your key, please sign up at https://developers.vendor.example.." +
                                "  If you have already signed up, ensure that you are using the SDK key" +
                                " from your account and not the Analytics API key for SDK setup.");
            } else {
                gallevoOperationResult = GallevoOperationResult.createSuccess();
            }
        }

        // From here gallevoOperationResult is always non-null; every validation branch above
        // assigns it.
        if (!gallevoOperationResult.isSuccess()) {
            PublicApiUtils.logOperationFailure(gallevoOperationResult);
            setupResultHolder = new SetupResultHolder(gallevoOperationResult);
        } else {
            final GallevoSharedPreferences accountStore = getSettings(appContext);
            final GallevoConfiguration previousConfiguration = accountStore.getConfiguration();
            // When the same driver setup is requested again, the running SDK is kept and only what
            // changed is applied: the receiver and provider classes, the detection mode, and the
            // driver attributes when they differ. Then services are started again.
            if (isConfigured(appContext) && previousConfiguration != null
                    && PublicApiUtils.isSameConfiguration(previousConfiguration, configuration)) {

                // Already set up with the same configuration: there is no need of teardown here,
                // only the changed settings are applied.

                GallevoLogger.warn(TAG, "setupInBackgroundThread", "Gallevo is already setup for this driver Id.");
                GallevoOperationResult operationResult = GallevoOperationResult.createSuccess();

                accountStore.setAppIntentServiceClass(appIntentServiceClass);
                accountStore.setNotificationProviderClass(notificationProviderClass);
                final GallevoImpl2 serviceLocator = getOrCreateInstance(appContext);

                // For example, a stored mode of AUTO_ON and a new mode of AUTO_OFF make the
                // implementation switch modes. If that fails, the attribute update and
                // startServices are skipped, and the failure result leads to a teardown below.
                if (configuration.getGallevoDriveDetectionMode() !=
                        previousConfiguration.getGallevoDriveDetectionMode()) {
                    operationResult = serviceLocator.setDriveDetectionModeImpl(
                            appContext, configuration.getGallevoDriveDetectionMode());
                }
                if (operationResult.isSuccess()) {
                    if (!configuration.getDriverAttributes().equals(
                            previousConfiguration.getDriverAttributes())) {
                        serviceLocator.setDriverAttributes(configuration.getDriverAttributes());
                    }
                    if (operationResult == null) {
                        operationResult = GallevoOperationResult.createSuccess();
                    }
                }
                if (operationResult != null
                        && operationResult.isSuccess()) {
                    serviceLocator.startServices();
                }
                setupResultHolder = new SetupResultHolder(
                        operationResult == null ? GallevoOperationResult.createSuccess() : operationResult);
            } else {
                // A changed configuration on a configured SDK is torn down before authenticating
                // again. When there is no instance to tear down, only the log buffers are flushed.
                if (isConfigured(appContext)
                        && previousConfiguration != null
                        && !configuration.equals(previousConfiguration)) {
                    GallevoLogger.warn(TAG, "setupInBackgroundThread", "Gallevo is setup already with a different configuration. Tearing it down and "
                            + "re-initializing");
                    final GallevoImpl2 serviceLocator = getOrCreateInstance(appContext);
                    if (serviceLocator != null) {
                        GallevoLogger.log(TAG, "setupInBackgroundThread", "Setup called with a different configuration");
                        serviceLocator.teardownImpl(appContext);
                    } else {
                        LogBuffers.flushAll();
                    }
                }

                SdkKey sdkKey = null;

                // Mock mode skips authentication entirely, so sdkKey stays null and
                // startWithConfiguration receives a null application id.
                if (!ManifestFlags.isMockDriveEnabled(appContext)) {

                    // mock drive manager does not make a network call, hence no need
                    // to fetch AuthenticateResponse.

                    androidId = PublicApiUtils.getAndroidId(appContext);
                    final AuthenticateResponse authenticateResponse =
                            AuthenticateResponse.fetchAuthResponse(
                                    appContext, accountStore, configuration, androidId);

                    // A null response is reported as INVALID_SDK_KEY, the same as an explicit
                    // rejection from the server.
                    if (authenticateResponse != null) {
                        // 401 and 403 mean the key was rejected and 200 carries the SDK
                        // configuration. Every other status is reported as a network problem.
                        switch (authenticateResponse.statusCode) {
                            case HttpURLConnection.HTTP_UNAUTHORIZED:
                            case HttpURLConnection.HTTP_FORBIDDEN:
                                gallevoOperationResult = GallevoOperationResult.createError(
                                        GallevoErrorCode.INVALID_SDK_KEY,
                                        "Not a valid sdk key, cannot continue. " +
                                                "To get your key, please sign up at https://developers.vendor.example.." +
                                                "  If you have already signed up, ensure that you are using the SDK key" +
                                                " from your account and not the Analytics API key for SDK setup.");
                                PublicApiUtils.logOperationFailure(gallevoOperationResult);
                                setupResultHolder = new SetupResultHolder(gallevoOperationResult);
                                break;
                            case HttpURLConnection.HTTP_OK:
                                final byte[] body = authenticateResponse.body;
                                final SdkConfig sdkConfig =
                                        SdkConfigSerializer.fromBinary(body);
                                // The parsed configuration must contain all four sections and a
                                // key that decodes. Any missing part gives GALLEVO_SDK_ERROR, and
                                // nothing from the response is stored.
                                if (sdkConfig == null
                                        || (sdkConfig.eventDetection == null
                                        || sdkConfig.misc == null
                                        || sdkConfig.tripDetection == null
                                        || sdkConfig.upload == null
                                        || sdkConfig.sdkKey == null
                                        || SdkKeyCodec.decodeSdkKey(sdkConfig.sdkKey) == null) ) {
                                    setupResultHolder = new SetupResultHolder(
                                            GallevoOperationResult.createError(
                                                    GallevoErrorCode.GALLEVO_SDK_ERROR,
                                                    "Unable to parse binary network response. " +
                                                            "Please contact support@vendor.example if" +
                                                            " issue persists."));
                                } else {
                                    sdkKey = SdkKeyCodec.decodeSdkKey(sdkConfig.sdkKey);
                                    if (sdkKey == null) {
                                        gallevoOperationResult = GallevoOperationResult.createError(
                                                GallevoErrorCode.INVALID_SDK_KEY,
                                                "Unable to parse SDK key. Please contact support@vendor.example if"
                                                        + " issue persists."
                                        );
                                        PublicApiUtils.logOperationFailure(gallevoOperationResult);
                                        setupResultHolder = new SetupResultHolder(gallevoOperationResult);
                                    } else {
                                        // The stored driver id is derived from the package name,
                                        // the application id carried in the decoded key, the
                                        // caller's driver id and the Android id. A null or empty
                                        // result stops setup.
                                        String gallevoDriverUuid = PublicApiUtils.computeDriverId(
                                                androidApplicationId,
                                                sdkKey.applicationId,
                                                configuration.getDriverId(), androidId);
                                        if (gallevoDriverUuid == null
                                                || "".equals(gallevoDriverUuid)) {
                                            gallevoOperationResult =
                                                    GallevoOperationResult.createError(GallevoErrorCode.GALLEVO_SDK_ERROR
                                                            , "Driver Id could not be computed. " +
                                                            "Driver id: " + configuration.getDriverId());
                                            PublicApiUtils.logOperationFailure(gallevoOperationResult);
                                            setupResultHolder = new SetupResultHolder(gallevoOperationResult);
                                        } else {
                                            GallevoLogger.log(TAG, "setupInBackgroundThread",
                                                    "Created new id : " + gallevoDriverUuid);
                                            // The derived id and the authentication response are
                                            // stored only once every part of the response has been
                                            // checked.
                                            accountStore.setDriverId(gallevoDriverUuid);
                                            accountStore.applyAuthenticateResponse(authenticateResponse);
                                        }
                                    }
                                }
                                break;
                            default:
                                gallevoOperationResult = GallevoOperationResult.createError(
                                        GallevoErrorCode.NETWORK_NOT_AVAILABLE,
                                        "Cannot setup on device as network connectivity is unavailable or is flaky. " +
                                                "Gallevo setup requires network connectivity. Try again after connecting " +
                                                "the device to a reliable network. Contact support@vendor.example if " +
                                                "problem persists.");
                                PublicApiUtils.logOperationFailure(gallevoOperationResult);
                                setupResultHolder = new SetupResultHolder(gallevoOperationResult);
                                break;
                        }
                    } else {
                        gallevoOperationResult = GallevoOperationResult.createError(
                                GallevoErrorCode.INVALID_SDK_KEY,
                                "Not a valid sdk key, cannot continue. " +
                                        "To get your key, please sign up at https://developers.vendor.example.." +
                                        "  If you have already signed up, ensure that you are using the SDK key" +
                                        " from your account and not the Analytics API key for SDK setup.");
                        PublicApiUtils.logOperationFailure(gallevoOperationResult);
                        setupResultHolder = new SetupResultHolder(gallevoOperationResult);
                    }
                }

                // No failure so far: finish the new setup.
                if (setupResultHolder == null) {
                    accountStore.setAppIntentServiceClass(appIntentServiceClass);
                    accountStore.setNotificationProviderClass(notificationProviderClass);
                    // Classes and configuration are stored before either setup flag is set, so
                    // isConfigured never sees the external flag without them.
                    accountStore.setConfiguration(configuration);
                    if (instance != null && !accountStore.isSdkSetupInternally()) {
                        GallevoLogger.log(TAG, "setupInBackgroundThread", "Gallevo instance is not " +
                                "null "
                                + "even though this is a new setup call");
                    }
                    // This flag must be set before the next line. getOrCreateInstance creates the
                    // instance only when the flag is true and would otherwise clear it and return
                    // null.
                    accountStore.setSdkSetupInternally(true);

                    final GallevoImpl2 serviceLocator = getOrCreateInstance(appContext);
                    String appId = sdkKey == null ? null : sdkKey.applicationId;
                    // The instance receives its configuration before services start. Detected
                    // device sensors are passed in at this point.
                    serviceLocator.startWithConfiguration(appId, configuration, androidId, DeviceSensors.detect(appContext));
                    serviceLocator.startServices();

                    // The external flag is set last, so isConfigured, and with it isSdkSetUp,
                    // reports set up only after services have started.
                    accountStore.setSdkSetupExternally(true);
                    GallevoLogger.warn(TAG, "setupInBackgroundThread", "Gallevo is setup.");
                    setupResultHolder =
                            new SetupResultHolder(GallevoOperationResult.createSuccess());
                }
            }
        }

        // On failure, details for the error code are logged and any instance is torn down, so a
        // failed setup, including a failed reconfiguration of a running SDK, leaves nothing
        // running.
        if (!setupResultHolder.result.isSuccess()) {
            final GallevoImpl2 serviceLocator = getOrCreateInstance(appContext);
            if (serviceLocator != null) {
                // Only these three codes log extra details. Every other error logs just the
                // message below.
                switch (setupResultHolder.result.getErrorCode()) {
                    case INVALID_DRIVER_ID:
                        GallevoLogger.log(TAG, "setup", "Passed userId: "
                                + configuration.getDriverId());
                        break;
                    case INVALID_SDK_KEY:
                        String passedSdkKey = configuration.getSdkKey();
                        // Only the length of the supplied key is logged, not its value. A null key
                        // logs 0.
                        GallevoLogger.log(TAG, "setup", "Passed sdkKey length: "
                                + (passedSdkKey == null ? 0 : passedSdkKey.length()));
                        break;
                    case NOTIFICATION_PROVIDER_ERROR:
                        if (notificationProviderClass != null) {
                            GallevoLogger.log(TAG, "setup", "NotificationProvider: "
                                    + notificationProviderClass.getName());
                        } else {
                            GallevoLogger.log(TAG, "setup", "NotificationProvider: null");
                        }
                        break;
                }
                GallevoLogger.log(TAG, "setup", "Setup failed: "
                        + setupResultHolder.result.getErrorMessage());
                serviceLocator.teardownImpl(appContext);
            } else {
                LogBuffers.flushAll();
            }
        } else {
            // On success, two broadcasts are sent and a partial-trip repair is posted to run after
            // setup returns.
            final BroadcastHelper broadcastHelper = BroadcastHelper.getInstance(appContext);
            broadcastHelper.sendBroadcast(new Intent("com.gallevo.sdk.LOCATION_SETTINGS"));

            broadcastHelper.sendBroadcast(new Intent("com.gallevo.sdk.LOCATION_PERMISSION"));
            BackgroundHandler.postDelayed(appContext, new Runnable() {
                @Override
                public void run() {
                    PartialTripFixer.handlePartialTripOnStart(appContext);
                }
            });
        }
        return setupResultHolder.result;
    }

    /**
     * Starts an insurance period in order. It stops the current period and any manual drive,
     * enables automatic detection only for Period1, stores the new period, and records a Start
     * event.
     */
    private static GallevoOperationResult startInsurancePeriodImpl(Context context, DrivePeriod drivePeriod) {
        final GallevoImpl2 serviceLocator = getOrCreateInstance(context);
        if (serviceLocator == null) {
            GallevoOperationResult result =
                    GallevoOperationResult.createError(GallevoErrorCode.SDK_NOT_SETUP
                            , "Cannot call startInsurancePeriod before setup.");
            PublicApiUtils.logOperationFailure(result);
            return result;
        }

        // Stopping always comes first. It leaves detection at AUTO_OFF, which every period except
        // Period1 keeps.
        GallevoOperationResult result = stopInsurancePeriodSync(context);
        if (!result.isSuccess()) {
            return result;
        }

        // For example, Period1 turns detection back to AUTO_ON. Any other period leaves it off, so
        // drives in that period must be started manually.
        if (drivePeriod == DrivePeriod.Period1) {
            GallevoOperationResult driveDetectionModeResult =
                    serviceLocator.setDriveDetectionModeImpl(context, GallevoDriveDetectionMode.AUTO_ON);
            if (!driveDetectionModeResult.isSuccess()) {
                return driveDetectionModeResult;
            }
        }
        // The period is stored only after the detection mode has been set, so a failed mode change
        // leaves the previous stored period in place.
        serviceLocator.getAccountStore().setInsurancePeriod(drivePeriod);
        GallevoLogger.log(TAG, "startInsurancePeriod", "Starting insurance period with id : "
                + drivePeriod.name());
        // A Start event stamped with the current time is saved and flushed at once, so it is
        // written even if the process stops soon after.
        serviceLocator.getDataStore().save(new InsurancePeriodEvent(drivePeriod,
                Clock.getTimestamp(), InsurancePeriodEventType.Start));
        serviceLocator.getDataStore().flush();
        return GallevoOperationResult.createSuccess();
    }

    @AnyThread
    private static void dispatch(@NonNull final OperationTask task) {
        // The handler is obtained on the calling thread before the work is posted, and the result
        // is delivered back through it.
        final Handler handler = PublicApiUtils.createMainHandler();
        BackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // execute runs on the background handler and may return null, which is passed to
                // the callback unchanged.
                final GallevoOperationResult computed = task.execute();
                if (!handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Without a callback, the posted runnable does nothing, and the result is
                        // discarded after the work has run.
                        if (task.callback != null) {
                            task.callback.onCompletion(computed);
                        }
                    }
                })) {
                    // Handler.post returns false when the target looper is exiting. The result is
                    // then only logged, and the callback never fires.
                    GallevoLogger.log(TAG, "run", "Failed to post result to app handler %s", handler.getLooper().getThread().getName());
                }
            }
        });
    }

    protected abstract GallevoOperationResult startDriveImpl(Context context, String trackingId);

    public abstract GallevoOperationResult teardownImpl(Context context);

    protected abstract GallevoOperationResult stopManualDriveImpl(Context context);

    public abstract List<String> getOtherDriverIds(String driverId);

    protected abstract void setSessionId(String sessionId);

    /**
     * Pairs a unit of background work with the optional callback that dispatch notifies with its
     * result. The private constructor limits subclasses to code inside this class.
     */
    abstract static class OperationTask {
        @Nullable
        GallevoOperationCallback callback;

        private OperationTask(@Nullable GallevoOperationCallback callback) {
            this.callback = callback;
        }

        @Nullable
        public abstract GallevoOperationResult execute();
    }

    /**
     * Carries the final setup result through the branches of setupInBackgroundThread. It stays
     * null until a branch decides success or failure, and the failure teardown and success
     * broadcasts at the end read it.
     */
    static final class SetupResultHolder {
        GallevoOperationResult result; 
        SetupResultHolder(GallevoOperationResult result) {
            this.result = result;
        }
    }
}
